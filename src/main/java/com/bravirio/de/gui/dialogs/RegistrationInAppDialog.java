/*
 * A one-button notice dialog. Its only button cancels it, and every cancellation sets the
 * activity's result to FinishAction.RESTART_MAINPAGER.ordinal() and finishes the activity.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.bravirio.de.core.FinishAction;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class RegistrationInAppDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activity;
    private final Context context;

    //region Public methods
    //-------------------------------------------
     public RegistrationInAppDialog(Activity activity) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        // The result code is the enum's ordinal, so the receiving side has to compare against that
        // same ordinal.
        activity.setResult(FinishAction.RESTART_MAINPAGER.ordinal());
        activity.finish();

    }

    @Override
    public void onClick(View v) {
        // Any click cancels, because the one-button layout has no other clickable view wired to
        // this listener.
        cancel();
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        buildOneButtonDialog(context, R.string.registration_btn_ok,
                R.string.registration_message_in_app, false, this);

        return this;
    }
}
//endregion
