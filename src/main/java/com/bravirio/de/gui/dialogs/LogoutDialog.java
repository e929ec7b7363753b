/*
 * Asks the user to confirm logout. OK sends an empty LOGOUT message to the Handler, while the
 * negative button, the back key or an outside touch close the dialog through onCancel without any
 * message.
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

public class LogoutDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final Handler handler;

	private final Context context;

	public LogoutDialog(Activity activity, Handler handler) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// The receiver reads what as EventCode.LOGOUT.ordinal(), so it depends on the
				// enum's order.
				handler.sendEmptyMessage(EventCode.LOGOUT.ordinal());
				dismiss();
				break;
			case R.id.btNOk:
				cancel();
				break;
		}
	}

	public Dialog build() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);

		// The negative caption reuses a string resource named for call-list removal.
		buildDialog(context, R.string.logout_text_btn_ok, R.string.remove_calllist_element_dialog_btn_nok, R.string.logout_text, false, this);

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
