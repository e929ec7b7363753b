/*
 * Support screen that lets the user start a live chat or send a support e-mail prefilled with
 * diagnostics. For the locked-account error code it swaps the toolbar and texts and offers a
 * logout. onCreate reads the launch arguments into fields and hands the chat SDK an app id and
 * user data, and onCreateView builds the language-dependent UI. onClick switches between the
 * selection and e-mail views, builds the mail intent and then copies the log file or asks for
 * storage permission. Tasks and dialogs report back through SupportHandler, which attaches the
 * log, opens the mail chooser or handles logout results, then finishes the activity.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvinia.beacon.ui.BeaconActivity;
import com.bravirio.de.StartActivity;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.Marker;
import com.bravirio.de.gui.dialogs.LogoutDialog;
import com.bravirio.de.gui.tasks.CopyLogFileTask;
import com.bravirio.de.gui.tasks.LogoutTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PermissionUtils;
import com.bravirio.de.utils.UpdateDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * emailIntent is the state shared by onClick, the handler, startEmailChooser and the saved
 * instance state.
 */
public class SupportFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = SupportFragment.class.getName();

    /**
     * Null unless given in the arguments. The value "102.103.607" puts the whole screen in
     * locked-account mode in onCreate, onCreateView and onResume.
     */
    private String errorCode;
    /**
     * Starts as an empty string, so it stays non-null when the arguments carry no error text.
     */
    private String errorText = "";
    private String localIpAddress;
    private String supportOpenedFrom;
    private String supportEmail;
    private String countryCode;
    private View rootView;
    private EditText emailInput;
    /**
     * Built only when an e-mail is submitted, then read later by the handler or by
     * startEmailChooser after a task or permission result.
     */
    private Intent emailIntent;
    private Activity activity;
    private RelativeLayout selectContainer;
    private RelativeLayout emailContainer;
    /**
     * Handed to the copy task, the permission request, the logout dialog and the logout task so
     * that their results come back here.
     */
    SupportHandler handler = new SupportHandler(this);

    /**
     * Dispatches task and dialog results by EventCode. It holds the fragment only through a weak
     * reference, so a pending message does not keep the fragment alive.
     */
    static class SupportHandler extends Handler {

        WeakReference<SupportFragment> fragmentRef;

        SupportHandler(SupportFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SupportFragment fragment = fragmentRef.get();
            // Messages are dropped if the fragment has been collected or has no activity, so late
            // results after teardown do nothing.
            if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && fragment != null && fragment.activity != null) {
                EventCode code = EventCode.fromCode(msg.what);
                Context ctx = fragment.activity.getApplicationContext();
                switch (code) {
                    case COPY_LOG_FILE:
                        // msg.obj carries the copied log path. If it is empty or the file is
                        // missing, the mail goes out without an attachment.
                        String path = (String) msg.obj;
                        if (com.bravirio.de.utils.Helpers.isNotEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                fragment.emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                        }
                        try {
                            fragment.activity.startActivity(Intent.createChooser(fragment.emailIntent, fragment.activity.getResources().getString(R.string.support_dialog_title)));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(fragment.activity.getApplicationContext(), R.string.support_error_no_app, Toast.LENGTH_SHORT).show();
                        }
                        // The activity finishes whether or not a mail app was found.
                        fragment.activity.finish();
                        break;
                    case PERMISSION_DIALOG_NOK:
                        // The mail opens without attaching any log.
                        fragment.startEmailChooser();
                        break;
                    case LOGOUT:
                        // The task gets this handler, so its result comes back as
                        // LOGGED_OUT_OK or LOGGED_OUT_NOK.
                        AsyncTask<Void, Void, Boolean> logoutTask = new LogoutTask(ctx, this);
                        // Logout runs off the main thread on the shared pool.
                        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    // Both logout outcomes set the same RESULT_FIRST_USER result and finish; only
                    // the toast text differs.
                    case LOGGED_OUT_OK:
                        Toast.makeText(ctx, R.string.settings_logout_ok, Toast.LENGTH_LONG).show();
                        fragment.activity.setResult(Activity.RESULT_FIRST_USER);
                        fragment.activity.finish();
                        break;
                    case LOGGED_OUT_NOK:
                        Toast.makeText(ctx, R.string.settings_logout_nok, Toast.LENGTH_LONG).show();
                        fragment.activity.setResult(Activity.RESULT_FIRST_USER);
                        fragment.activity.finish();
                        break;
                }
            }
        }
    }

    // Returns to the selection view if the e-mail form is shown; true if handled.
    public boolean handleBackPressed() {
        // Only the state reached after the btnEmail transition counts: selection hidden and form
        // shown. While the forward animation runs, selectContainer is still visible, so a back
        // press is not consumed then.
        if (selectContainer.getVisibility() == View.GONE && emailContainer.getVisibility() == View.VISIBLE) {
            Animation bottom_out = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            Animation top_in = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.top_in);
            bottom_out.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // The form is hidden only after it has slid out, so it stays visible during
                    // the animation.
                    emailContainer.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            emailContainer.startAnimation(bottom_out);
            // The selection view is made visible before its slide-in, so it animates into view.
            selectContainer.setVisibility(View.VISIBLE);
            selectContainer.startAnimation(top_in);
            return true;
        }
        return false;
    }

    /**
     * The copy task reports back through the handler as COPY_LOG_FILE.
     */
    public void prepareLogFile() {
        // In this file it runs only after storage permission is confirmed. The application context
        // is passed, so the task does not get the activity itself.
        AsyncTask<Void, Void, String> copyTask = new CopyLogFileTask(activity.getApplicationContext(), handler);
        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a chooser for the already built emailIntent without attaching a log. emailIntent must
     * be set first, either by a submit in onClick or by the saved state restored in onCreate.
     */
    public void startEmailChooser() {
        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.support_dialog_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.support_error_no_app, Toast.LENGTH_SHORT).show();
        }
        // The activity finishes even when no mail app exists and only the toast was shown.
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the handler, onCreateView and onClick all use it.
        activity = getActivity();
        // The mail built on submit outlives a recreation while the storage permission is asked.
        if (savedInstanceState != null) {
            emailIntent = savedInstanceState.getParcelable("emailIntent");
        }
        // Opened-from and CLI default to a dash, and the e-mail to an empty string, so the mail
        // body and the user data never see missing values when no arguments are given.
        supportOpenedFrom = "-";
        supportEmail = "";
        String supportCli = "-";
        Bundle data = getArguments();
        if (data != null) {
            errorCode = data.getString(IntentExtra.ERROR_CODE.toString());
            // The locked-account code overrides any passed error text with a fixed one.
            if (com.bravirio.de.utils.Helpers.equal(errorCode, "102.103.607")) {
                errorText = "Login account locked";
            } else {
                if (com.bravirio.de.utils.Helpers.isNotEmpty(data.getString(IntentExtra.ERROR_TEXT.toString()))) {
                    errorText = data.getString(IntentExtra.ERROR_TEXT.toString());
                }
            }
            if (com.bravirio.de.utils.Helpers.isNotEmpty(data.getString(IntentExtra.ERROR_IP_ADDRESS.toString()))) {
                localIpAddress = data.getString(IntentExtra.ERROR_IP_ADDRESS.toString());
            }
            // containsKey is checked instead of emptiness, so a key present with a null or empty
            // value still replaces the default.
            if (data.containsKey(IntentExtra.SUPPORT_OPENED_FROM.toString())) {
                supportOpenedFrom = data.getString(IntentExtra.SUPPORT_OPENED_FROM.toString());
            }
            if (data.containsKey(IntentExtra.SUPPORT_EMAIL.toString())) {
                supportEmail = data.getString(IntentExtra.SUPPORT_EMAIL.toString());
            }
            if (data.containsKey(IntentExtra.SUPPORT_CLI.toString())) {
                supportCli = data.getString(IntentExtra.SUPPORT_CLI.toString());
            }
        }
        // Only the language code is stored. The later comparisons with "DE", "ES" and the rest
        // ignore case, so "de" matches.
        countryCode = Locale.getDefault().getLanguage();
        String appId;
        // Chooses the chat app id by language. HU, PL and CS get their own support name and
        // picture below, but fall to the default id here.
        if ("DE".equalsIgnoreCase(countryCode)) {
            appId = "YOUR_BEACON_ID_DE";
        } else if ("ES".equalsIgnoreCase(countryCode)) {
            appId = "YOUR_BEACON_ID_ES";
        } else if ("IT".equalsIgnoreCase(countryCode)) {
            appId = "YOUR_BEACON_ID_IT";
        } else if ("FR".equalsIgnoreCase(countryCode)) {
            appId = "YOUR_BEACON_ID_FR";
        } else if ("NL".equalsIgnoreCase(countryCode)) {
            appId = "YOUR_BEACON_ID_NL";
        } else {
            appId = "YOUR_BEACON_ID_DEFAULT";
        }
        // The chosen id goes into a new config object before the user map is built.
        com.melvinia.beacon.a.b beaconConfig = new com.melvinia.beacon.a.b();
        beaconConfig.c(appId);
        beaconConfig.b();
        HashMap<String, String> userData = new HashMap<>();
        // Users who are not registered are reported with placeholder text instead of the passed
        // e-mail and CLI.
        if (!AppPreferences.isRegistered()) {
            userData.put("email", "not yet registered");
            userData.put("phone", "not yet registered");
        } else {
            userData.put("email", supportEmail);
            userData.put("phone", supportCli);
        }
        com.melvinia.beacon.a.f(userData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_support, container, false);
        ImageView ivLogout = (ImageView) rootView.findViewById(R.id.ivLogout);
        // Locked-account mode: a custom title with no home icon and a visible logout icon replace
        // the shared toolbar setup.
        if (com.bravirio.de.utils.Helpers.equal(errorCode, "102.103.607")) {
            Activity activity = this.activity;
            View view = rootView;

            // Actionbar
            TextView tvActionbarTitle = view.findViewById(R.id.actionBarTitle);
            tvActionbarTitle.setText(R.string.account_locked);
            Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "Roboto_Light.ttf");
            tvActionbarTitle.setTypeface(myTypeface, Typeface.BOLD);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(false);

            ((TextView) rootView.findViewById(R.id.tvHeadline)).setText(R.string.account_locked_heading);
            ((TextView) rootView.findViewById(R.id.tvHeadlineText)).setText(R.string.account_locked_description);

            rootView.findViewById(R.id.actionBarTitle).setPadding(
                (int) com.bravirio.de.utils.Helpers.dpToPx(11.f, activity.getApplicationContext()),
                0, 0, 0);
            ivLogout.setVisibility(View.VISIBLE);
        } else {
            // The normal path uses the shared toolbar setup with this fragment as listener, so
            // toolbar taps reach onClick.
            ActivityUtils.setupToolbar(activity, R.string.settings_support, rootView, this);
            ((TextView) rootView.findViewById(R.id.tvHeadline)).setText(R.string.dialog_zendesk_question);
            ((TextView) rootView.findViewById(R.id.tvHeadlineText)).setText(R.string.dialog_zendesk);
            ivLogout.setVisibility(View.GONE);
        }
        // Loaded again here because the locked branch's typeface is local to that branch.
        Typeface myTypeface = Typeface.createFromAsset(activity.getAssets(), "Roboto_Light.ttf");
        // Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
        // it when the keyboard appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Button btnLiveChat = (Button) rootView.findViewById(R.id.btnLiveChat);
        Button btnEmail = (Button) rootView.findViewById(R.id.btnEmail);
        Button btnSubmitMail = (Button) rootView.findViewById(R.id.btnSubmitEmail);
        TextView tvName = (TextView) rootView.findViewById(R.id.tvSupportName);
        // The support name, the picture below and the mail recipient in onClick follow the same
        // language chain, with an English fallback.
        tvName.setText(new StringBuilder().append(activity.getResources().getString(R.string.settings_support)).append(" ").append("DE".equalsIgnoreCase(countryCode) ? "Lukas Hoffmann" : "ES".equalsIgnoreCase(countryCode) ? "Pablo Moreno" : "IT".equalsIgnoreCase(countryCode) ? "Marco Rossi" : "HU".equalsIgnoreCase(countryCode) ? "Bence Nagy" : "PL".equalsIgnoreCase(countryCode) ? "Ewa Nowak" : "FR".equalsIgnoreCase(countryCode) ? "Claire Martin" : "CS".equalsIgnoreCase(countryCode) ? "Petr Novak" : "NL".equalsIgnoreCase(countryCode) ? "Sanne Jansen" : "Sam Taylor").toString());
        tvName.setTypeface(myTypeface);
        emailInput = (EditText) rootView.findViewById(R.id.etEmail);
        emailInput.setTypeface(myTypeface);
        ((TextView) rootView.findViewById(R.id.tvHeadlineText)).setTypeface(myTypeface);
        ((ImageView) rootView.findViewById(R.id.ivHelp)).setImageResource("DE".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_de : "ES".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_es : "IT".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_it : "HU".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_hu : "PL".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_pl : "CS".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_cz : "NL".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_nl : "FR".equalsIgnoreCase(countryCode) ? R.drawable.support_employee_fr : R.drawable.support_employee_en);
        // These two containers are the views that onClick and handleBackPressed animate between.
        selectContainer = (RelativeLayout) rootView.findViewById(R.id.rlSelectContainer);
        emailContainer = (RelativeLayout) rootView.findViewById(R.id.rlEmailContainer);
        // All four views share onClick; ivLogout is registered even when it is hidden.
        AppUtils.setClickListeners(this, btnEmail, btnLiveChat, btnSubmitMail, ivLogout);
        // State list animators and elevation exist only from API level 21.
        if (UpdateDialogs.isSdkAtLeast(21)) {
            btnEmail.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            btnEmail.setElevation(getResources().getInteger(R.integer.elevationFab));
            btnLiveChat.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            btnLiveChat.setElevation(getResources().getInteger(R.integer.elevationFab));
            btnSubmitMail.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            btnSubmitMail.setElevation(getResources().getInteger(R.integer.elevationFab));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the intent, possibly null, so it is still available if the activity is recreated
        // during the permission request.
        outState.putParcelable("emailIntent", emailIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause means Marker events are received only while the screen is in the
        // foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // In locked-account mode the account data is fetched again every time the screen resumes.
        if (com.bravirio.de.utils.Helpers.equal(errorCode, "102.103.607")) {
            new AccountDataTask(null, new GetAccountDataRequest(activity.getApplicationContext()), activity.getApplicationContext(), false, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the toolbar title goes back and does nothing more.
        if (ActivityUtils.handleToolbarClick(activity, v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnEmail:
                // The selection view slides up and out while the form slides in from the bottom.
                Animation bottom_in = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
                Animation top_out = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.top_out);
                top_out.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // selectContainer becomes GONE only when its slide-out ends, which is the
                        // state handleBackPressed checks for.
                        selectContainer.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                this.selectContainer.startAnimation(top_out);
                emailContainer.setVisibility(View.VISIBLE);
                emailContainer.startAnimation(bottom_in);
                return;
            case R.id.btnLiveChat:
                // Without a network connection no chat screen is started.
                if (AppUtils.checkNetworkConnected(activity, R.string.network_message)) {
                    Context ctx = getContext();
                    Intent intent = new Intent(ctx, BeaconActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    return;
                }
                return;
            case R.id.btnSubmitEmail:
                // An empty message skips to the error toast below.
                if (emailInput.length() > 0) {
                    String obj;
                    String msgText = emailInput.getText().toString();
                    // These locals shadow the fields. Each stays empty unless its field is set,
                    // and otherwise becomes a labelled line such as "Errorcode: 102.103.607\r\n".
                    String errorCode = "";
                    String errorText = "";
                    String opendFrom = "";
                    String ipAddress = "";
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(this.errorCode)) {
                        errorCode = new StringBuilder().append("Errorcode: ").append(this.errorCode).append("\r\n").toString();
                    }
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(this.errorText)) {
                        errorText = new StringBuilder().append("Errortext: ").append(this.errorText).append("\r\n").toString();
                    }
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(supportOpenedFrom)) {
                        opendFrom = new StringBuilder().append("Support opened from: ").append(supportOpenedFrom).append("\r\n").toString();
                    }
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(localIpAddress)) {
                        ipAddress = new StringBuilder().append("Local IP Address: ").append(localIpAddress).append("\r\n").toString();
                    }
                    // Customer id and account name end in CRLF in every case, because the body
                    // below appends them without a separator.
                    String customerId = "not yet registered\r\n";
                    String accountName = "not yet registered\r\n";
                    // A negative stored customer id counts as not registered.
                    if (AppPreferences.getCustomerId() >= 0) {
                        customerId = new StringBuilder().append(AppPreferences.getCustomerId()).append("\r\n").toString();
                    }
                    // The account name is the stored user if there is one, otherwise the e-mail
                    // from the arguments, otherwise the placeholder.
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(AppPreferences.getUser())) {
                        accountName = new StringBuilder().append(AppPreferences.getUser()).append("\r\n").toString();
                    } else if (com.bravirio.de.utils.Helpers.isNotEmpty(supportEmail)) {
                        accountName = new StringBuilder().append(supportEmail).append("\r\n").toString();
                    }
                    // Example: typing "Hello" on a German-language device gives "Hello", a blank
                    // line, dashes, "DE", then customer, account, app version, Android release and
                    // model lines, then only the non-empty error lines, then closing dashes.
                    msgText = new StringBuilder().append(msgText).append("\r\n").append("\r\n").append("--------").append("\r\n").append(Locale.getDefault().getLanguage().toUpperCase()).append("\r\n").append("Kundennummer: ").append(customerId).append("Account Name: ").append(accountName).append("App version: ").append(AppPreferences.getInstalledVersionCode()).append("\r\n").append("Android Version: ").append(Build.VERSION.RELEASE).append("\r\n").append("Device Model: ").append(Build.MODEL).append("\r\n").append(errorCode).append(errorText).append(opendFrom).append(ipAddress).append("--------").toString();
                    // The recipient is chosen by language, with the default address for any
                    // language not listed.
                    if ("DE".equalsIgnoreCase(countryCode)) {
                        obj = "lukas.hoffmann@support.example";
                    } else if ("ES".equalsIgnoreCase(countryCode)) {
                        obj = "pablo.moreno@support.example";
                    } else if ("IT".equalsIgnoreCase(countryCode)) {
                        obj = "marco.rossi@support.example";
                    } else if ("HU".equalsIgnoreCase(countryCode)) {
                        obj = "bence.nagy@support.example";
                    } else if ("PL".equalsIgnoreCase(countryCode)) {
                        obj = "ewa.nowak@support.example";
                    } else if ("FR".equalsIgnoreCase(countryCode)) {
                        obj = "claire.martin@support.example";
                    } else if ("CS".equalsIgnoreCase(countryCode)) {
                        obj = "petr.novak@support.example";
                    } else if ("NL".equalsIgnoreCase(countryCode)) {
                        obj = "sanne.jansen@support.example";
                    } else {
                        obj = "sam.taylor@support.example";
                    }
                    // SENDTO with a mailto URI addresses e-mail apps; subject and body are added
                    // as extras.
                    this.emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", obj, null));
                    this.emailIntent.putExtra("android.intent.extra.SUBJECT", "example.app.android.voip");
                    this.emailIntent.putExtra("android.intent.extra.TEXT", msgText);
                    // With storage permission, the log is copied first and the handler then opens
                    // the chooser. Otherwise the request is made with the handler, whose
                    // PERMISSION_DIALOG_NOK case sends the mail without a log.
                    if (PermissionUtils.hasAllPermissions(activity.getApplicationContext(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                        prepareLogFile();
                        return;
                    } else {
                        PermissionUtils.requestPermissions(activity,
                                handler,
                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                R.string.permissions_save_log,
                                6,
                                false,
                                true);
                        return;
                    }
                }
                // Reached only when the message field is empty.
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dialog_zendesk_error), Toast.LENGTH_SHORT).show();
                return;
            case R.id.ivLogout:
                // The dialog gets the handler; its LOGOUT case starts the logout task.
                LogoutDialog logoutDialog = new LogoutDialog(activity, handler);
                logoutDialog.build();
                logoutDialog.show();
                return;
            default:
                return;
        }
    }

    @Subscribe
    public void onEvent(Marker event) {
        this.activity.startActivity(new Intent(this.activity, StartActivity.class));
        this.activity.finish();
    }
}
