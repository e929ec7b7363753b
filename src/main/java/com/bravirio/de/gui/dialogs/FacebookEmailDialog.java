/*
 * Offers to adopt an email address and reports the choice to a Handler. Confirming sends
 * CHANGE_EMAIL_ADDRESS_OK with the email as Message.obj. The negative button, the back key and an
 * outside touch all end in onCancel, which sends CHANGE_EMAIL_ADDRESS_NOK.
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

public class FacebookEmailDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final String email;
	private final Handler handler;
	private final Context context;

	public FacebookEmailDialog(Activity activity, Handler handler, String email) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.handler = handler;
		this.email = email;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_EMAIL_ADDRESS_OK.ordinal(), email));
		        // dismiss() does not call the cancel listener, so no NOK message follows the OK
		        // message.
		        dismiss();
				break;
			case R.id.btNOk:
		        // No message is sent here because cancel() invokes onCancel, which sends the NOK
		        // event once.
		        cancel();
				break;
		}
	}

	public Dialog build() {

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);

		buildStringDialog(context, R.string.facebook_email_text_btn_ok, R.string.facebook_email_text_btn_nok, String.format(
		        context.getResources().getString(R.string.facebook_email_text), email), false, this);

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		handler.sendEmptyMessage(EventCode.CHANGE_EMAIL_ADDRESS_NOK.ordinal());
		dismiss();
	}
}
