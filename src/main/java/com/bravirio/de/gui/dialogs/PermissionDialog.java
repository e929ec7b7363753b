/*
 * Asks the user before a permission request and reports the answer to a Handler. The OK button
 * records acceptance through PermissionUtils and sends PERMISSION_DIALOG_OK, with the request code
 * as arg1 and the permission array as obj, and then dismisses. The NOK button, back and outside
 * taps all go through onCancel, which records refusal and sends PERMISSION_DIALOG_NOK with the
 * permission array. That message carries no request code, so its arg1 is left at 0.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.PermissionUtils;

public class PermissionDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final Context context;
    private int requestCode = 0;
    private String[] permissions = null;
    private Handler handler = null;
    private final String message;

    public PermissionDialog(Activity activity, int messageId, Handler Handler, String[] permission, int reqCode) {
        super(activity, R.style.NewDialog);

        context = activity.getApplicationContext();
        // The message text is resolved once, here, and later passed to buildStringDialog as a
        // String.
        message = context.getResources().getString(messageId);
        handler = Handler;
        permissions = permission;
        requestCode = reqCode;
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        // No checkbox is shown; the NOK label comes from the shared dialog_btn_nok string.
        buildStringDialog(context, R.string.permission_btn_ok, R.string.dialog_btn_nok,
                message, false, this);
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        PermissionUtils.trackPermissionDialog(requestCode, false);
        // the handler receives the result as a numeric message code
        handler.sendMessage(handler.obtainMessage(EventCode.PERMISSION_DIALOG_NOK.ordinal(), permissions));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                PermissionUtils.trackPermissionDialog(requestCode, true);
                handler.sendMessage(handler.obtainMessage(EventCode.PERMISSION_DIALOG_OK.ordinal(), requestCode, 0, permissions));
                // dismiss(), not cancel(), so onCancel does not run and no NOK message follows the
                // OK message.
                dismiss();
                break;

            case R.id.btNOk:
                cancel();
                break;
        }
    }
}
