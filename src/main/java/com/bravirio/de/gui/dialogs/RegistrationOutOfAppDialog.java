/*
 * A two-button dialog whose checkbox is always shown and whose state persists in the default
 * SharedPreferences under DIALOG_REGISTRATION_CHECKED. btOk starts StartActivity, btNOk passes the
 * stored text to AppUtils.makeCall, and both then cancel. Every exit, including back and outside
 * taps, runs onCancel, which saves the checkbox, dismisses and always finishes the activity.
 * buildDialog restores the saved checkbox state after building the view.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravirio.de.StartActivity;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class RegistrationOutOfAppDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final String text;
    private final Activity activity;
    private final Context context;
    private final SharedPreferences preferences;

    //region Public methods
    //-------------------------------------------
     public RegistrationOutOfAppDialog(Activity activity, String text) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.text = text;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Saved before finishing the activity; commit completes the write synchronously.
        preferences.edit().putBoolean("DIALOG_REGISTRATION_CHECKED", isCheckBoxChecked()).commit();
        dismiss();
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // StartActivity is launched from the host activity, which is then finished through
                // cancel and onCancel.
                activity.startActivity(new Intent(context, StartActivity.class));
                cancel();
                break;

            case R.id.btNOk:
                AppUtils.makeCall(context, text);
                cancel();
                break;
        }
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        buildDialog(context, R.string.registration_btn_ok, R.string.registration_btn_nok,
                R.string.registration_message, true, this);
        // Placed after buildDialog because the checkbox is assigned only there; it defaults to
        // unchecked when nothing has been saved.
        setCheckBoxChecked(preferences.getBoolean(
                "DIALOG_REGISTRATION_CHECKED", false));
        return this;
    }
}
//endregion
