/*
 * One-button dialog with a given message for the in-app top-up flow. The button cancels the dialog
 * and, if finishOnClose was set, also finishes the activity.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class InAppTopUpDialog extends MaterialDialog implements
		View.OnClickListener {
	
	private final Activity activity;
	private final Context appContext;
	private final String message;
	private final boolean finishOnClose;

	public InAppTopUpDialog(Activity activity, String _message,
			Boolean _finishOnClose) {
		super(activity, R.style.NewDialog);
		this.activity = activity;
		this.appContext = activity.getApplicationContext();
		this.message = _message;
		this.finishOnClose = _finishOnClose;
	}

	@Override
	public void onClick(View v) {
		cancel();
		if (finishOnClose)
			this.activity.finish();
	}

	public Dialog buildDialog() {
		// No OnCancelListener is registered here, so the activity is finished only from onClick,
		// never on another cancel path.
		super.configure(null, false, false);
		super.buildOneButtonStringDialog(this.appContext,
				R.string.topup_inapp_btn_ok, this.message, false, this);

		return this;
	}
}
