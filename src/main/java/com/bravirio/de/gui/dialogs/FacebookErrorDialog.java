/*
 * Shows a fixed error text with two buttons. Confirming sends an empty MEMBER_AREA message to the
 * Handler, while the negative button, the back key or an outside touch only close the dialog and
 * notify no one.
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

public class FacebookErrorDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final Handler handler;

	private final Context context;

	public FacebookErrorDialog(Activity activity, Handler handler) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// Message.what carries EventCode.MEMBER_AREA.ordinal(), so the receiver depends on
				// the enum's order.
				handler.sendEmptyMessage(EventCode.MEMBER_AREA.ordinal());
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

		// All texts are string resource ids, and the dialog passes itself last so that its onClick
		// handles btOk and btNOk.
		buildDialog(context, R.string.facebook_error_text_btn_ok, R.string.dialog_btn_nok, R.string.facebook_error_text, false, this);

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
