/*
 * Invites the user to register. OK opens the RegistrationNew screen from the calling Activity and
 * dismisses. The negative button, the back key or an outside touch cancel through onCancel, which
 * only dismisses.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.sip.R;

public class RegistrationDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final Activity activity;
	private final Context context;

	public RegistrationDialog(Activity activity) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// The screen is started from the Activity rather than the application context, so
				// no NEW_TASK flag is needed.
				activity.startActivity(new Intent(context, RegistrationNew.class));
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

		// The arguments are string resource ids for the OK caption, the negative caption, the
		// header and the text, in that order.
		buildHeaderDialog(context, R.string.registration_new_start, R.string.dialog_btn_nok, R.string.login_header, R.string.login_text, false, this);

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
