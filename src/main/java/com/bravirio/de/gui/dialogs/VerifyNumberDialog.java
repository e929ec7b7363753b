/*
 * Confirmation dialog that shows the phone number inside HTML-formatted text and asks whether to
 * send a verification SMS. OK dismisses without cancelling, starts SendVerificationSmsTask on the
 * thread pool and posts DIALOG_VERIFY_NUMBER_OK. The other button, the back key or an outside
 * touch cancel the dialog, which posts DIALOG_VERIFY_NUMBER_NOK. With a null handler, no event is
 * posted and no SMS task runs.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.SendVerificationSmsTask;

public class VerifyNumberDialog extends MaterialDialog implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	private final Context appContext;
	private final Handler handler;
	private final String number;

	public VerifyNumberDialog(Activity activity, Handler handler, String _number) {
		super(activity, R.style.NewDialog);
		this.appContext = activity.getApplicationContext();
		this.handler = handler;
		this.number = _number;
	}

	public void onCancel(DialogInterface dialog) {
		if (handler != null) {
			handler.sendEmptyMessage(EventCode.DIALOG_VERIFY_NUMBER_NOK.ordinal());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btOk:
			// Uses dismiss() rather than cancel() so that onCancel does not also post the NOK
			// event.
			dismiss();
			if (handler != null) {
				AsyncTask<Void, Void, Boolean> sendVerificationSmsTask = new SendVerificationSmsTask(
						appContext, handler, number);
				// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead
				// of on the serial default executor.
				sendVerificationSmsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				// Posted right after the task starts, so the OK event does not wait for the SMS
				// result.
				handler.sendEmptyMessage(EventCode.DIALOG_VERIFY_NUMBER_OK.ordinal());
			}
			break;
		case R.id.btNOk:
			cancel();
			break;
		default:
			break;
		}
	}

	public Dialog buildDialog() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		super.buildHeaderSpannedDialog(
				appContext,
				R.string.dialog_check_number_btn_ok_validation,
				R.string.dialog_check_number_btn_cancel,
				R.string.dialog_check_number_header,
				Html.fromHtml(String.format(appContext.getResources().getString(
						R.string.dialog_check_number_text), number)), false,
				this);
		return this;
	}

}
