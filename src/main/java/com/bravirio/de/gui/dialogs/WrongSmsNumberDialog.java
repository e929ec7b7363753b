/*
 * One-button error dialog shown when there is no SMS receiver. The button, the back key and an
 * outside touch all cancel it, and onCancel posts WRONG_SMS_NUMBER to the handler when one was
 * given.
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

public class WrongSmsNumberDialog extends MaterialDialog implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	private final Context appContext;
	private final Handler handler;

	public WrongSmsNumberDialog(Activity activity, Handler handler) {
		super(activity, R.style.NewDialog);
		this.appContext = activity.getApplicationContext();
		this.handler = handler;
	}

	/**
	 * Runs for every cancel path, so the caller gets the event however the user closes the dialog.
	 * A null handler just skips it.
	 */
	public void onCancel(DialogInterface dialog) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(EventCode.WRONG_SMS_NUMBER.ordinal()));
		}
	}

	@Override
	public void onClick(View v) {
		// Goes through cancel() rather than dismiss() so that onCancel fires and posts the event.
		cancel();
	}

	public Dialog buildDialog() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		super.buildOneButtonDialog(appContext, R.string.network_btn_ok,
				R.string.send_sms_error_no_receiver, false, this);
		return this;
	}

}
