/*
 * Builds a diagnostics screen that reports screen size, screen size class, density and CPU
 * architecture, and opens each of the app's dialogs with fixed sample arguments when its label is
 * tapped. onCreate keeps the activity. onCreateView inflates the layout, stores the four info text
 * views and hands every tappable label together with this fragment to AppUtils.setClickListeners.
 * onActivityCreated then fills in the info views, which is why they must already be found by then.
 * onClick maps each tapped view id to one dialog, which is constructed, built and shown, and
 * nothing about it is kept afterwards.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.gui.dialogs.AccountLockedDialog;
import com.bravirio.de.gui.dialogs.DeleteElementsDialog;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.FirstCallDialog;
import com.bravirio.de.gui.dialogs.InAppTopUpDialog;
import com.bravirio.de.gui.dialogs.NetworkCheckDialog;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.dialogs.PhonebookWriteDialog;
import com.bravirio.de.gui.dialogs.RatingDialog;
import com.bravirio.de.gui.dialogs.RegistrationOutOfAppDialog;
import com.bravirio.de.gui.dialogs.RegistrationInAppDialog;
import com.bravirio.de.gui.dialogs.RoamingCheckDialog;
import com.bravirio.de.gui.dialogs.RoamingInfoDialog;
import com.bravirio.de.gui.dialogs.SmsErrorDialog;
import com.bravirio.de.gui.dialogs.SmsTooLongDialog;
import com.bravirio.de.gui.dialogs.SupportDialog;
import com.bravirio.de.gui.dialogs.TopUpDialog;
import com.bravirio.de.gui.dialogs.TopUpOutOfAppDialog;
import com.bravirio.de.gui.dialogs.TopUpDiscountDialog;
import com.bravirio.de.gui.dialogs.VerifyNumberDialog;
import com.bravirio.de.gui.dialogs.WrongSmsNumberDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class UiElementsFragment  extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate; used to measure the display and as the owner of every dialog opened in
     * onClick.
     */
    private Activity activity;

    /**
     * These four views are found in onCreateView and written once in onActivityCreated.
     */
    private TextView screenSizeText;
    private TextView screenTypeText;
    private TextView densityText;
    private TextView cpuText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // ###### HEIGHT SCREEN ########

        int height = AppUtils.getScreenHeight(activity);
        // Width comes from the default display's size while height comes from
        // AppUtils.getScreenHeight, so the two figures come from different sources.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // A width of 1080 and a height of 1920, for example, print as Screen size: 1080x1920.
        screenSizeText.setText("Screen size: " + width + "x" + height);



        // ###### SCREEN TYPE #########

        Configuration defaultConfig = new Configuration();
        defaultConfig.setToDefaults();

        Configuration currentConfiguration = this.getResources().getConfiguration();

        // The mask keeps only the size bits: a screenLayout of 0x22 (long screen, normal size)
        // gives 0x22 & 0x0f = 2, which is SCREENLAYOUT_SIZE_NORMAL.
        int screenTypeAsInt = currentConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenTypeAsInt) {

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenTypeText.setText("Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenTypeText.setText("Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenTypeText.setText("Large screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenTypeText.setText("XLarge screen");
                break;
            default:
                // Covers SCREENLAYOUT_SIZE_UNDEFINED and any other value outside the four named
                // sizes.
                screenTypeText.setText("Not defined");
                break;

        }


        // ###### DENSITY ##########################


        int density = this.getResources().getDisplayMetrics().densityDpi;

        // Only the six standard density buckets are matched and there is no default case, so a
        // device reporting, say, 420 dpi leaves densityText with whatever text the layout gave it.
        switch (density){


            case DisplayMetrics.DENSITY_LOW:
                densityText.setText("Density: LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityText.setText("Density: MDPI");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityText.setText("Density: HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityText.setText("Density: XHDPI");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityText.setText("Density: XXHDPI");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityText.setText("Density: XXXHDPI");
                break;

        }



        // ###### CPU ###############################

        StringBuilder sb = new StringBuilder();
        sb.append("CPU: ");
        // os.arch is a standard JVM system property; if it were absent, StringBuilder would append
        // the text null, giving CPU: null.
        sb.append(System.getProperty("os.arch"));
        cpuText.setText(sb.toString());



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here because onActivityCreated and onClick both rely on it, and both run after
        // onCreate.
        activity = getActivity();
        activity.getApplicationContext();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_ui_elements, container, false);

        // Kept in fields because onActivityCreated, which runs after this method, writes to them.
        screenSizeText = (TextView) rootView.findViewById(R.id.tvScreensize);
        screenTypeText = (TextView) rootView.findViewById(R.id.tvScreensizeType);
        densityText = (TextView) rootView.findViewById(R.id.tvDensity);
        cpuText = (TextView) rootView.findViewById(R.id.tvCPU);



        // ##################################################################


        TextView tvWrongNumberDialog = (TextView) rootView.findViewById(R.id.tvWrongNumber);
        TextView tvVerifyDialog = (TextView) rootView.findViewById(R.id.tvVerifyNumber);
        final TextView tvTopupOutOfApp = (TextView) rootView.findViewById(R.id.tvTopupOutOfApp);
        TextView tvTopDialog = (TextView) rootView.findViewById(R.id.tvTopup);
        TextView tvSmsToLongDialog = (TextView) rootView.findViewById(R.id.tvSmsToLong);
        TextView tvSmsSendingErrorDialog = (TextView) rootView.findViewById(R.id.tvSmsSendingError);
        TextView tvRoamingOutOfApp = (TextView) rootView.findViewById(R.id.tvRoamingOutOfApp);
        TextView tvRoamingDialog = (TextView) rootView.findViewById(R.id.tvRoaming);
        TextView tvRegistrationInApp = (TextView) rootView.findViewById(R.id.tvRegistrationInApp);
        TextView tvRegistrationDialog = (TextView) rootView.findViewById(R.id.tvRegistration);
        TextView tvRemoveCallListElementDialog = (TextView) rootView.findViewById(R.id.tvRemoveCallListElements);
        // The 11 labels in this group and the 10 in the next each have exactly one case in
        // onClick, so adding a label means adding both a lookup here and a case there.
        AppUtils.setClickListeners(this, tvWrongNumberDialog, tvVerifyDialog, tvTopupOutOfApp, tvTopDialog,
                tvSmsToLongDialog, tvSmsSendingErrorDialog, tvRoamingOutOfApp, tvRoamingDialog,
                tvRegistrationInApp, tvRegistrationDialog, tvRemoveCallListElementDialog);


        // ##################################################################

        TextView tvRatingDialog = (TextView) rootView.findViewById(R.id.tvRating);
        TextView tvPhonebookWriteNok = (TextView) rootView.findViewById(R.id.tvPhonebookWriteNok);
        TextView tvNetworkConnectionCall = (TextView) rootView.findViewById(R.id.tvNetworkConnectionCall);
        TextView tvNetworkConnection = (TextView) rootView.findViewById(R.id.tvNetworkConnection);
        TextView tvErrorDialogReport = (TextView)rootView.findViewById(R.id.tvErrorDialogSupport);
        TextView tvErrorDialog = (TextView) rootView.findViewById(R.id.tvErrorDialog);
        TextView tvApiErrorDialog = (TextView) rootView.findViewById(R.id.tvAPIErrorDialog);
        TextView tvErrorDialogAccountBlocked = (TextView) rootView.findViewById(R.id.tvAccountLocked);
        TextView tvFreeCallDialog = (TextView) rootView.findViewById(R.id.tvFreeCallDialog);
        TextView tvTopupDiscountDialog = (TextView) rootView.findViewById(R.id.tvTopupDiscountDialog);
        AppUtils.setClickListeners(this, tvRatingDialog, tvPhonebookWriteNok, tvNetworkConnectionCall,
                tvNetworkConnection, tvErrorDialogReport,
                tvErrorDialog, tvApiErrorDialog, tvErrorDialogAccountBlocked, tvFreeCallDialog,
                tvTopupDiscountDialog);

        // ##################################################################



        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
     
    }


    /**
     * Every case builds its dialog before showing it; the dialog classes differ in whether that
     * step is build() or buildDialog(). Whether a case ends in return or break makes no
     * difference, since nothing follows the switch, and an id with no case does nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvErrorDialog:
                // Plain ErrorDialog with a fixed English test message.
                ErrorDialog errorDialog = new ErrorDialog(activity, "This is a test error message!");
                errorDialog.buildDialog();
                errorDialog.show();
                return;

            case R.id.tvFreeCallDialog:
                FirstCallDialog firstCallDialog = new FirstCallDialog(activity, null);
                firstCallDialog.build();
                firstCallDialog.show();
                return;

            case R.id.tvErrorDialogSupport:
                // All arguments are fixed sample strings, the last being
                // FeedbackReason.ACCOUNT_CHANGED converted to a string.
                SupportDialog errorDialogSupport = new SupportDialog(activity, "This is a test error message!", "testuser", "123.456.789",
                        "This is a test error mail!", FeedbackReason.ACCOUNT_CHANGED.toString() );
                errorDialogSupport.buildDialog();
                errorDialogSupport.show();
                return;

            case R.id.tvAccountLocked:
                // The same sample phone number string is reused by several cases below.
                AccountLockedDialog accountLockedDialog = new AccountLockedDialog(activity, "00491234567890");
                accountLockedDialog.buildDialog();
                accountLockedDialog.show();
                return;

            case R.id.tvAPIErrorDialog:
                // This label opens InAppTopUpDialog with a test message and Boolean.FALSE; there
                // is no separate API error dialog class here.
                InAppTopUpDialog inAppTopUpDialog = new InAppTopUpDialog(activity, "This is a test error message!", Boolean.FALSE);
                inAppTopUpDialog.buildDialog();
                inAppTopUpDialog.show();
                return;

            case R.id.tvPhonebookWriteNok:
                PhonebookWriteDialog phonebookWriteDialog = new PhonebookWriteDialog(activity, "00491234567890", true);
                phonebookWriteDialog.buildDialog();
                phonebookWriteDialog.show();
                return;

            case R.id.tvRegistrationInApp:
                RegistrationInAppDialog registrationInAppDialog = new RegistrationInAppDialog(activity);
                registrationInAppDialog.buildDialog();
                registrationInAppDialog.show();
                return;

            case R.id.tvVerifyNumber:
                VerifyNumberDialog verifyNumberDialog = new VerifyNumberDialog(activity, null, "00491234567890");
                verifyNumberDialog.buildDialog();
                verifyNumberDialog.show();
                return;

            case R.id.tvWrongNumber:
                WrongSmsNumberDialog wrDialog = new WrongSmsNumberDialog(activity, null);
                wrDialog.buildDialog();
                wrDialog.show();
                return;

            case R.id.tvRegistration:
                RegistrationOutOfAppDialog registrationOutOfAppDialog = new RegistrationOutOfAppDialog(activity, "00491234567890");
                registrationOutOfAppDialog.buildDialog();
                registrationOutOfAppDialog.show();
                break;

            case R.id.tvRoaming:
                RoamingInfoDialog roamingInfoDialog = new RoamingInfoDialog(activity);
                roamingInfoDialog.build();
                roamingInfoDialog.show();
                return;

            case R.id.tvTopup:
                TopUpDialog topUpDialog = new TopUpDialog(activity, null);
                topUpDialog.build();
                topUpDialog.show();
                break;


            case R.id.tvTopupDiscountDialog:
                TopUpDiscountDialog topUpDiscountDialog = new TopUpDiscountDialog(activity, null);
                topUpDiscountDialog.buildDialog();
                topUpDiscountDialog.show();
                break;

            case R.id.tvSmsSendingError:
                SmsErrorDialog smsErrorDialog = new SmsErrorDialog(activity, "123.456.789");
                smsErrorDialog.build();
                smsErrorDialog.show();
                break;

            case R.id.tvSmsToLong:
                SmsTooLongDialog smsTooLongDialog = new SmsTooLongDialog(activity);
                smsTooLongDialog.build();
                smsTooLongDialog.show();
                break;

            case R.id.tvTopupOutOfApp:
                TopUpOutOfAppDialog topUpOutOfAppDialog = new TopUpOutOfAppDialog(activity, "00491234567890", true, false);
                topUpOutOfAppDialog.buildDialog();
                topUpOutOfAppDialog.show();
                break;

            case R.id.tvRoamingOutOfApp:
                RoamingCheckDialog roamingCheckDialog = new RoamingCheckDialog(activity, "00491234567890", true, false);
                roamingCheckDialog.build();
                roamingCheckDialog.show();
                break;

            case R.id.tvNetworkConnection:
                // Unlike most cases, this one passes string resource ids instead of literal text.
                NetworkSettingsDialog networkDialog = new NetworkSettingsDialog(activity, R.string.network_message,
                        R.string.network_btn_ok_settings);
                networkDialog.build();
                networkDialog.show();
                break;

            case R.id.tvNetworkConnectionCall:
                NetworkCheckDialog networkCheckDialog = new NetworkCheckDialog(activity, "00491234567890", true, false);
                networkCheckDialog.buildDialog();
                networkCheckDialog.show();
                break;

            case R.id.tvRating:
                RatingDialog ratingDialog = new RatingDialog(activity);
                ratingDialog.buildDialog();
                ratingDialog.show();
                break;

            case R.id.tvRemoveCallListElements:
                DeleteElementsDialog deleteElementsDialog = new DeleteElementsDialog(activity, null, 119);
                deleteElementsDialog.build();
                deleteElementsDialog.show();
                break;
        }

    }
}
