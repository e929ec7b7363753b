/*
 * Shows a two-button dialog for a locked account. The OK button opens the AccountLocked screen,
 * and the other button places a call to the number given at construction. Either button then
 * cancels the dialog. Every cancel path, whether a button, the back key or a touch outside, runs
 * onCancel, which finishes the hosting activity. buildDialog registers that cancel listener and
 * sets up the content, so the dialog depends on it being called.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class AccountLockedDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;
    /**
     * Application context, used both for AppUtils.makeCall and for building the dialog content in
     * buildDialog.
     */
    private final Context appContext;
    private final String number;

    @SuppressWarnings("unused")
    public AccountLockedDialog(final Activity activity, final String number) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.number = number;
    }

    /**
     * Runs on every cancel, including the two calls from onClick, so the hosting activity finishes
     * whenever this dialog closes through cancel().
     */
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                Intent intent = new Intent(activity.getApplicationContext(),
                        AccountLocked.class);
                // Launched before cancel(), because cancel() goes through onCancel and finishes
                // the activity that starts the intent.
                activity.startActivity(intent);
                cancel();
                break;
            case R.id.btNOk:
                AppUtils.makeCall(appContext, number);
                cancel();
                break;
            default:
                break;
        }
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Without this registration, the cancel() calls in onClick would close the dialog but
        // would not finish the activity.
        setOnCancelListener(this);
        // appearance
        super.buildDialog(appContext, R.string.account_locked_btn_ok,
                R.string.account_locked_btn_nok,
                R.string.account_locked_message, false, this);

        return this;
    }
}
