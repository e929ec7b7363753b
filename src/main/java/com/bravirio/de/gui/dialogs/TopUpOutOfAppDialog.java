/*
 * Two-button top-up prompt. OK cancels the dialog and opens PurchaseSelection; the other button
 * calls the given number and then cancels. A checkbox state is saved to the default preferences
 * under "DIALOG_TOPUP_CHECKED" on every cancel and restored in buildDialog, so it carries over
 * between showings. When finishOnCancel is set, every cancel also finishes the activity.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class TopUpOutOfAppDialog extends MaterialDialog implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	private final String number;
	/**
	 * isMandatory is used only as the flag handed to super.buildDialog.
	 */
	private final boolean isMandatory,
			finishOnCancel;
	private final Activity activity;
	private final Context appContext;
	private final SharedPreferences prefs;

	public TopUpOutOfAppDialog(final Activity activity, final String number,
			final boolean isMandatory,
			final boolean finishOnCancel) {
		super(activity, R.style.NewDialog);
		this.activity = activity;
		this.appContext = activity.getApplicationContext();
		this.number = number;
		this.isMandatory = isMandatory;
		this.finishOnCancel = finishOnCancel;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public void onCancel(DialogInterface dialog) {
		// commit() writes synchronously, so the checkbox value is stored before the activity may
		// be finished below.
		prefs.edit()
				.putBoolean("DIALOG_TOPUP_CHECKED",
						isCheckBoxChecked()).commit();
		dismiss();
		if (finishOnCancel) {
			activity.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btOk:
			cancel();
			Intent intent = new Intent(appContext, PurchaseSelection.class);
			activity.startActivity(intent);
			break;
		case R.id.btNOk:
			AppUtils.makeCall(appContext, number);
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

		super.buildDialog(appContext, R.string.topupd_btn_ok,
				R.string.topupd_btn_nok, R.string.topupd_message, isMandatory,
				this);

		// Defaults to false when no value has been saved yet.
		setCheckBoxChecked(prefs.getBoolean(
				"DIALOG_TOPUP_CHECKED", false));
		return this;
	}

}
