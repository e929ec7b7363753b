/*
 * Reports a failed SMS send with its error code and offers to contact support. build() appends the
 * code in parentheses to the error text. OK cancels and opens Support with extras holding the
 * code, the reason SEND_SMS_ERROR, the number made of CLI prefix plus CLI, and the stored email.
 * The other button only cancels.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.Support;
import com.bravirio.de.sip.R;

public class SmsErrorDialog extends MaterialDialog implements View.OnClickListener {
    private final Activity activity;
    private final Context context;
    private final String errorCode;

    public SmsErrorDialog(Activity activity, String errorCode) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.errorCode = errorCode;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btNOk:
                cancel();
                return;
            case R.id.btOk:
                cancel();
                Intent intent = new Intent(this.context, Support.class);
                // Keys are the IntentExtra names as strings, so Support must read them by those
                // same strings.
                intent.putExtra(IntentExtra.ERROR_CODE.toString(), this.errorCode);
                intent.putExtra(IntentExtra.SUPPORT_OPENED_FROM.toString(), FeedbackReason.SEND_SMS_ERROR.toString());
                // Plain string concatenation, e.g. prefix "12" and CLI "345" give "12345"; a null
                // part appears as the text "null".
                intent.putExtra(IntentExtra.SUPPORT_CLI.toString(), AppPreferences.getCliPrefix() + AppPreferences.getCli());
                intent.putExtra(IntentExtra.SUPPORT_EMAIL.toString(), AppPreferences.getEmail());
                this.activity.startActivity(intent);
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        configure(null, true, true);
        // An error code "E5" gives the message text followed by " (E5)"; a null code shows as
        // "(null)".
        String text = this.context.getString(R.string.send_sms_error) + " (" + this.errorCode + ")";
        buildStringDialog(this.context, R.string.send_sms_error_message, R.string.phonebook_write_nok_cancel, text, false, this);
        return this;
    }
}
