/*
 * Lets the user set a float value with a seek bar and stores it in the default SharedPreferences
 * under the key given to the constructor. build() reads the current value and hands it to the
 * seek-bar layout. OK writes getValue() back and dismisses, while Cancel, back or a touch outside
 * closes the dialog without saving.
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

public class FloatSettingDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final Context context;
    private final int labelRes;
    private final SharedPreferences preferences;
    private final String preferenceKey;

    public FloatSettingDialog(Activity activity, String preferenceKey, int labelRes) {
        super(activity, R.style.NewDialog);
        this.context = activity.getApplicationContext();
        this.preferenceKey = preferenceKey;
        this.labelRes = labelRes;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Cancelling leaves the stored preference unchanged; this only closes the window.
     */
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNOk:
                cancel();
                return;
            case R.id.btOk:
                // commit() writes synchronously, so the value is stored before dismiss() runs.
                this.preferences.edit().putFloat(this.preferenceKey, getValue()).commit();
                dismiss();
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        // The stored value becomes the seek bar's starting value, or 5.0 when the key has never
        // been written.
        buildSeekBarDialog(this.context, R.string.dialog_btn_ok, R.string.dialog_btn_nok, this.labelRes, 10, this.preferences.getFloat(this.preferenceKey, 5.0f), this);
        return this;
    }
}
