/*
 * A two-button dialog with an optional checkbox whose state persists in the default
 * SharedPreferences under DIALOG_NETWORK_CHECKED. buildDialog sets up cancelling, builds the view
 * and then restores the saved checkbox state. Both buttons finish by calling cancel(), and back or
 * outside taps cancel too. Every exit therefore runs onCancel, which saves the checkbox, dismisses
 * and, if requested, finishes the activity. btNOk also passes the stored text to AppUtils.makeCall
 * first.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class NetworkCheckDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final String text;
    private final Activity activity;
    private final Context context;
    private final boolean finishOnCancel;
    private final SharedPreferences preferences;
    private final boolean showCheckBox;

    //region Public methods
    //-------------------------------------------
     public NetworkCheckDialog(Activity activity, String text, boolean showCheckbox, boolean finishOnCancel) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        // The dialog window belongs to the activity given to super; the application context is
        // used for preferences, strings and the call.
        this.context = activity.getApplicationContext();
        this.text = text;
        this.showCheckBox = showCheckbox;
        this.finishOnCancel = finishOnCancel;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // commit writes synchronously before dismissal, so the choice is stored even when the
        // activity is finished right after.
        preferences.edit().putBoolean("DIALOG_NETWORK_CHECKED", isCheckBoxChecked()).commit();
        dismiss();
        if (finishOnCancel) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // cancel() rather than dismiss(), so onCancel still saves the checkbox state.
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
        buildDialog(context, R.string.network_btn_ok, R.string.network_btn_nok,
                R.string.network_message, showCheckBox, this);
        // Must follow buildDialog, which is what assigns the checkbox; the default when nothing is
        // saved is unchecked.
        setCheckBoxChecked(preferences.getBoolean(
                "DIALOG_NETWORK_CHECKED", false));
        return this;
    }
}
//endregion
