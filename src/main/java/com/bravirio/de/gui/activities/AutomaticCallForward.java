/*
 * Confirms an outgoing call request that arrives as a MAKE_CALL intent carrying a phone number,
 * then either hands the call to CallHelper or dials it with AppUtils.makeCall. onCreate reads the
 * number, tests it with PhoneNumberUtils.isPossibleNumber, labels the buttons for that case and
 * starts LoadContactTask. ForwardHandler receives the loaded contact, reveals the dialog and
 * creates the controller, but only for a possible number. onClick depends on that order: a confirm
 * tap before the contact arrives finds controller null and just finishes. A FinishReasonEvent on
 * the EventBus closes the screen while it is registered, between onCreate and onDestroy.
 */
package com.bravirio.de.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.facebook.appevents.AppEventsLogger;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.tasks.LoadContactTask;
import com.bravirio.de.gui.tasks.SendGaCallTask;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.CallHelper;
import com.bravirio.de.utils.Logger;
import com.bravirio.de.utils.PhoneNumberUtils;
import app.text.TextHelpers;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AutomaticCallForward extends Activity implements View.OnClickListener {

    public static final String TAG = AutomaticCallForward.class.getName();

    /**
     * Created by ForwardHandler once the contact has loaded, and only for a possible number; it
     * stays null otherwise, which onClick and onRequestPermissionsResult both check for.
     */
    private CallHelper controller;
    private String phoneNumber = null;
    private String formattedNumber = null;
    private String contactName = null;
    /**
     * Decides what both buttons do. When true, confirm goes through CallHelper and cancel still
     * dials through AppUtils.makeCall; when false, confirm dials through AppUtils.makeCall and
     * cancel only closes the screen.
     */
    private boolean isValidNumber;
    /**
     * Set on the first confirm tap and never cleared in this class, so repeated taps cannot run
     * checkNetworkAndCall more than once.
     */
    private boolean callStarted = false;

    private CardView dialogCard;
    private TextView messageView;
    private TextView errorHeadline;
    private RelativeLayout waitLayout;
    private RelativeLayout buttonsLayout;
    private RelativeLayout buttonsTwoLinesLayout;

    private Button okButton;
    private Button cancelButton;
    private Button okButtonTwoLines;
    private Button cancelButtonTwoLines;

    /**
     * Joins both labels with TextHelpers.concatTwo, measures them in the default typeface at the
     * secondary text size, and reports whether that width is strictly below the dialog's button
     * width limit; for example a 300 px measurement against a 280 px limit returns false, and
     * onCreate then shows the two-line layout.
     */
    private boolean buttonTextFits(String okString, String cancelString) {
        String buttonsString = TextHelpers.concatTwo(okString, cancelString);
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(getResources().getDimension(R.dimen.textSizeSecondary));
        paint.getTextBounds(buttonsString, 0, buttonsString.length(), bounds);

        return bounds.width() < getResources().getDimensionPixelSize(R.dimen.dialog_max_buttons_width_dp);
    }

    /**
     * Reports the cancel through SendGaCallTask on the thread pool executor; it is sent on back
     * press and before each direct AppUtils.makeCall, even though the number is still dialled in
     * that case.
     */
    private void cancelCallOutOfApp() {
        new SendGaCallTask(
            getApplicationContext(),
            phoneNumber,
            "Call out of app",
            "Cancel by user"
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // Back always counts as a cancel, whichever mode the screen is in.
        cancelCallOutOfApp();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnOk:
            case R.id.btnOkTwoLines:
                // A number that is not possible is dialled directly by the confirm button,
                // bypassing CallHelper, and the in-app call is logged as cancelled.
                if (!isValidNumber) {
                    cancelCallOutOfApp();
                    Logger.log("Call out app - AutomaticCallForward", "(3) make call without brightcall", Logger.LogLevel.OK);
                    AppUtils.makeCall(getApplicationContext(), phoneNumber);
                    finish();
                } else {
                    // ACCOUNT_LOCKED reads as false when the preference has never been written.
                    boolean isAccountLocked = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()
                    ).getBoolean("ACCOUNT_LOCKED", false);

                    if (isAccountLocked) {
                        startActivity(new Intent(getApplicationContext(), AccountLocked.class));
                        finish();
                    } else {
                        if (callStarted)
                            break;
                        callStarted = true;

                        // Shows the wait indicator while CallHelper checks the network and places
                        // the call.
                        waitLayout.setVisibility(View.VISIBLE);

                        if (controller != null) {
                            controller.checkNetworkAndCall();
                            Logger.log("Call out app - AutomaticCallForward", "(3) make call", Logger.LogLevel.OK);
                        } else {
                            // A confirm tap that arrives before ForwardHandler has built the
                            // controller closes the screen without calling.
                            finish();
                        }
                    }
                }
                break;

            case R.id.btnNOk:
            case R.id.btnNOkTwoLines:
                // With a possible number, the cancel button still dials the number directly
                // through AppUtils.makeCall, after reporting the in-app call as cancelled.
                if (isValidNumber) {
                    cancelCallOutOfApp();
                    Logger.log("Call out app - AutomaticCallForward", "(3) make call without brightcall", Logger.LogLevel.OK);
                    AppUtils.makeCall(getApplicationContext(), phoneNumber);
                    finish();
                } else {
                    // For a number that is not possible, cancel just closes without sending any
                    // report.
                    finish();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A stored two-letter language code is applied only when it is not empty and differs from
        // the default locale's language, and this happens before setContentView inflates the
        // layout.
        String languageCode = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()
        ).getString("APP_LANGUAGE_TWO_LETTER_CODE", null);


        if (com.bravirio.de.utils.Helpers.isNotEmpty(languageCode) && !languageCode.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            AppUtils.setLanguage(getApplicationContext(), languageCode);
        }

        setContentView(R.layout.activity_automatic_call_forward);

        // Registration happens before the early finish below, so onDestroy's unregister has a
        // matching registration on every path through onCreate.
        EventBus.getDefault().register(this);

        messageView = (TextView) findViewById(R.id.text);
        errorHeadline = (TextView) findViewById(R.id.textErrorHeadline);

        buttonsLayout = (RelativeLayout) findViewById(R.id.control);
        okButton = (Button) findViewById(R.id.btnOk);
        cancelButton = (Button) findViewById(R.id.btnNOk);

        buttonsTwoLinesLayout = (RelativeLayout) findViewById(R.id.controlTwoLines);
        okButtonTwoLines = (Button) findViewById(R.id.btnOkTwoLines);
        cancelButtonTwoLines = (Button) findViewById(R.id.btnNOkTwoLines);

        AppUtils.setClickListeners(this, okButton, cancelButton, okButtonTwoLines, cancelButtonTwoLines);

        waitLayout = (RelativeLayout) findViewById(R.id.rlWait);
        dialogCard = (CardView) findViewById(R.id.cvDialog);

        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto_Light.ttf");
        messageView.setTypeface(tf);

        final String action = getIntent().getAction();
        final Bundle bundleFromIntent = getIntent().getExtras();
        // The number is taken only from an intent whose action is bravirio.intent.action.MAKE_CALL
        // and that has extras; any other launch leaves phoneNumber and formattedNumber null.
        if (com.bravirio.de.utils.Helpers.equal(action, "bravirio.intent.action.MAKE_CALL") && bundleFromIntent != null) {
            if (com.bravirio.de.utils.Helpers.isNotEmpty(bundleFromIntent.getString(IntentExtra.PHONE_NUMBER.toString()))) {
                phoneNumber = bundleFromIntent.getString(IntentExtra.PHONE_NUMBER.toString());
                isValidNumber = PhoneNumberUtils.isPossibleNumber(phoneNumber);
                if (com.bravirio.de.utils.Helpers.isNotEmpty(phoneNumber)) {
                    formattedNumber = PhoneNumberUtils.formatNumberDefault(phoneNumber);
                }
            }
        }

        // Closes at once when no number was read or formatNumberDefault gave an empty result, so
        // the code after this point always has both strings.
        if (!com.bravirio.de.utils.Helpers.isNotEmpty(formattedNumber) || !com.bravirio.de.utils.Helpers.isNotEmpty(phoneNumber)) {
            finish();
            return;
        }

        // Possible numbers get the normal labels with a bold confirm button; other numbers get the
        // error labels. In both cases buttonTextFits chooses between the one-line and two-line
        // button rows.
        if (isValidNumber) {
            String okText = getResources().getString(R.string.acf_btn_ok).toUpperCase();
            String cancelText = getResources().getString(R.string.acf_btn_cancel).toUpperCase();

            okButton.setText(okText);
            cancelButton.setText(cancelText);

            okButtonTwoLines.setText(okText);
            cancelButtonTwoLines.setText(cancelText);

            okButton.setTypeface(null, Typeface.BOLD);
            okButtonTwoLines.setTypeface(null, Typeface.BOLD);

            if (buttonTextFits(okText, cancelText)) {
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsTwoLinesLayout.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
                buttonsTwoLinesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            String okText = getResources().getString(R.string.acf_btn_ok_error).toUpperCase();
            String cancelText = getResources().getString(R.string.acf_btn_cancel_error).toUpperCase();

            okButton.setText(okText);
            cancelButton.setText(cancelText);

            okButtonTwoLines.setText(okText);
            cancelButtonTwoLines.setText(cancelText);

            if (buttonTextFits(okText, cancelText)) {
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsTwoLinesLayout.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
                buttonsTwoLinesLayout.setVisibility(View.VISIBLE);
            }
        }

        // The contact lookup reports back through handler, and the dialog card is made visible
        // only when that result arrives.
        new LoadContactTask(this, phoneNumber, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FinishReasonEvent ev) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the request code on to CallHelper and ignores the permission and grant arrays; if
        // the controller does not exist yet, the result is dropped.
        if (controller != null) {
            controller.startCallFlow(requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Created together with the instance, so it already exists when onCreate passes it to
     * LoadContactTask.
     */
    ForwardHandler handler = new ForwardHandler(this);

    /**
     * Holds the activity only weakly, so a lookup that finishes after the activity has been
     * collected finds null and drops its message.
     */
    static class ForwardHandler extends Handler {
        WeakReference<AutomaticCallForward> activityRef;

        ForwardHandler(AutomaticCallForward activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AutomaticCallForward callforward = activityRef.get();

            // Codes rejected by isNonNegative are dropped before EventCode.fromCode sees them.
            if (!com.bravirio.de.utils.Helpers.isNonNegative(msg.what)) {

                return;
            }

            if (callforward == null) {

                return;
            }

            EventCode event = EventCode.fromCode(msg.what);
            String logMessage = "HANDLER MESSAGE RECEIVED: " + event;

            // Contact lookup finished
            if (event.ordinal() == 40) {
                Contact contact = (Contact) msg.obj;

                callforward.waitLayout.setVisibility(View.GONE);
                callforward.dialogCard.setVisibility(View.VISIBLE);
                Logger.log("Call out app - AutomaticCallForward", "(2) load contact", Logger.LogLevel.OK);

                // For a possible number, the bold name is the contact's sortName, or the raw
                // phoneNumber when sortName is empty, followed by the acf_text string; the
                // controller is built with that same name.
                if (callforward.isValidNumber) {
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(contact.sortName)) {
                        callforward.contactName = contact.sortName;
                    } else {
                        callforward.contactName = callforward.phoneNumber;
                    }

                    callforward.messageView.setText(
                            Html.fromHtml(
                                    TextHelpers.builderOf("<b>").append(callforward.contactName).append("</b> ").append(callforward.getResources().getString(R.string.acf_text)).toString()
                            )
                    );

                    callforward.controller = new CallHelper(callforward, callforward.contactName, callforward.phoneNumber, true);
                } else {
                    // For a number that is not possible, the error headline appears and
                    // acf_text_error is formatted with the raw number; no controller is created,
                    // which matches onClick dialling such numbers directly.
                    callforward.errorHeadline.setVisibility(View.VISIBLE);
                    callforward.messageView.setText(
                            Html.fromHtml(
                                    String.format(callforward.getResources().getString(R.string.acf_text_error), callforward.phoneNumber)
                            )
                    );
                }
            }
        }
    }
}
