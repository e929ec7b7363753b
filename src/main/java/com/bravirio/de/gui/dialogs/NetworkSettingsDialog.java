/*
 * Shows a network message and lets the OK caption decide what OK does. When okTextRes is
 * network_btn_hotel_ok, a web page opens in a browser; when it is network_btn_ok_settings, the
 * system settings open; any other caption only closes. Both buttons end in cancel().
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

public class NetworkSettingsDialog extends MaterialDialog implements View.OnClickListener {
	private final int messageRes, okTextRes;
	private final Activity activity;
	private final Context context;

	public NetworkSettingsDialog(Activity activity, int messageRes, int okTextRes) {
		super(activity, R.style.NewDialog);

		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.messageRes = messageRes;
		this.okTextRes = okTextRes;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// okTextRes is compared against resource ids, so the action follows whichever
				// caption the caller passed.
				if (R.string.network_btn_hotel_ok == okTextRes) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.google.com"));
					// The activity starts only when something can handle the intent; otherwise the
					// dialog just closes.
					if (ActivityUtils.isIntentAvailable(context, intent)) {
						// The stored Activity starts it, so no NEW_TASK flag is needed.
						activity.startActivity(intent);
					}
				} else if (R.string.network_btn_ok_settings == okTextRes) {
					Intent intent = new Intent("android.settings.SETTINGS");
					if (ActivityUtils.isIntentAvailable(context, intent)) {
						activity.startActivity(intent);
					}
				}
				cancel();
				break;
			case R.id.btNOk:
				cancel();
				break;
		}
	}

	public Dialog build() {
		configure(null, true, true);
		buildDialog(context, okTextRes, R.string.network_btn_nok_cancel, messageRes, false, this);

		return this;
	}
}
