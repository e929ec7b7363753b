/*
 * Asks the user to confirm a phone number during login and reports the answer to the caller's
 * Handler, with the EventCode ordinal in Message.what. The constructor only stores its inputs.
 * build() must run before the dialog is shown: it turns off back-key and outside-touch cancelling
 * and hands the layout to MaterialDialog, passing this object as the last argument so its onClick
 * handles btOk and btNOk.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class AddPhoneNumberDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final String message;
	private final Handler handler;
	private final Context context;

	public AddPhoneNumberDialog(Activity activity, String message, Handler handler) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.message = message;
		this.handler = handler;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// The receiver maps what back through EventCode.ordinal(), so reordering the enum
				// changes the numbers sent.
				handler.sendMessage(handler.obtainMessage(EventCode.LOGIN_ADD_PHONE_NUMBER_DIALOG_OK.ordinal()));
		        dismiss();
				break;
			case R.id.btNOk:
				handler.sendMessage(handler.obtainMessage(EventCode.LOGIN_ADD_PHONE_NUMBER_DIALOG_NOK.ordinal()));
		        // The NOK message is sent just above, because cancel() only reaches onCancel,
		        // which does nothing but dismiss.
		        cancel();
				break;
		}
	}

	public Dialog build() {

		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(this);

		// String.format inserts the message into the resource text, and the result is parsed as
		// HTML, so any markup in either is rendered.
		buildHeaderlessDialog(context, R.string.dialog_btn_ok, R.string.dialog_login_new_number_btn_nok, Html.fromHtml(String.format(
		        context.getResources().getString(R.string.dialog_login_new_number), message)), false, this);

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
