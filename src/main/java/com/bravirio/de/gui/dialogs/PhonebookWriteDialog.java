/*
 * A two-button dialog with no checkbox, built from phonebook_write_nok string resources. btOk
 * passes the stored text to AppUtils.makeCall and then cancels; btNOk only cancels. Because both
 * buttons, back and outside taps all end in onCancel, every exit finishes the activity unless
 * keepActivity was set.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class PhonebookWriteDialog extends MaterialDialog implements
        View.OnClickListener, DialogInterface.OnCancelListener {

    private final String text;
    private final Activity activity;
    private final Context context;
    private final boolean keepActivity;

    //region Public methods
    //-------------------------------------------
     public PhonebookWriteDialog(Activity activity, String text, boolean keepActivity) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.text = text;
        this.keepActivity = keepActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog passed in is this instance, since the constructor-built dialog registers
        // itself as its own cancel listener.
        dialog.dismiss();
        if (!keepActivity) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                AppUtils.makeCall(context, text);
                cancel();
                break;

            case R.id.btNOk:
                cancel();
                break;
        }
    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        // The resource named ..._title fills the message body here, because this builder has no
        // header.
        buildDialog(context, R.string.phonebook_write_nok_call, R.string.phonebook_write_nok_cancel,
                R.string.phonebook_write_nok_title, false, this);

        return this;
    }
}
//endregion
