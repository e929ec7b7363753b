/*
 * Shows a one-button dialog with the message passed in, and any click that reaches onClick cancels
 * it.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class NetworkDialog extends MaterialDialog implements View.OnClickListener {
	/**
	 * The "" default is always replaced by the constructor argument.
	 */
	private String message = "";
	private final Context context;

	public NetworkDialog(Context context, String message) {
		super(context, R.style.NewDialog);
		// The context is kept as given, unlike the dialogs built from an Activity, which store the
		// application context.
		this.context = context;
		this.message = message;
	}

	@Override
	public void onClick(View v) {
		cancel();
	}

	public Dialog build() {
		configure(null, true, true);
		buildOneButtonStringDialog(context, R.string.network_btn_ok, message, false, this);

		return this;
	}
}
