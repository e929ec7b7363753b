/*
 * Shows a header and a message with one or two captions supplied by the caller, and on OK may open
 * StartActivity with a URL as its data. build() chooses the layout: a single button when
 * twoButtons is false, otherwise a one-line or two-line button pair picked by measuring both
 * captions. The negative button, the back key and an outside touch all just cancel and dismiss.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravirio.de.StartActivity;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class MessageDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final String url;
	/**
	 * okText is uppercased in either layout, so it must be non-null; nokText is read only when
	 * twoButtons is true.
	 */
	private final String message, header, okText, nokText;
	private final boolean twoButtons;

	private final Context context;

	public MessageDialog(Activity activity, String message, String header, String url, String okText, String nokText, boolean twoButtons) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.message = message;
		this.header = header;
		this.url = url;
		this.okText = okText;
		this.nokText = nokText;
		this.twoButtons = twoButtons;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btOk:
				// When url is empty, OK only dismisses the dialog.
				if (com.bravirio.de.utils.Helpers.isNotEmpty(url)) {
					try {
						Intent dialogIntent = new Intent(context, StartActivity.class);
						dialogIntent.setData(Uri.parse(url));
						// NEW_TASK is required because context is the application context rather
						// than an Activity. CLEAR_TASK makes StartActivity the root of a fresh
						// task.
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(dialogIntent);
					} catch (Exception ignored) {
						// intent problem
					}
				}

				// This runs whether or not starting the activity failed, because the exception is
				// swallowed above.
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

		if (twoButtons) {
			// The captions are joined without a gap, in the same uppercase form that is set on the
			// buttons.
			String text = okText.toUpperCase() + nokText.toUpperCase();

			final Paint textPaint = new Paint();
			final Rect bounds = new Rect();
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeSecondary));
			textPaint.getTextBounds(text, 0, text.length(), bounds);

			// buttons go on separate lines when their captions don't fit side by side
			View layout;
			// This compares against the pixel size of dialog_max_buttons_width_dp. The test is
			// strict, so captions exactly as wide as the limit get the two-line layout.
			final boolean oneLineButton = bounds.width() < context.getResources().getDimensionPixelSize(R.dimen.dialog_max_buttons_width_dp);
			if (oneLineButton) {
				layout = View.inflate(context, R.layout.material_dialog_header, null);
			} else {
				layout = View.inflate(context, R.layout.material_dialog_header_two_line_buttons, null);
			}

			// This must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layout);

			// Both layouts contain a checkBox that this dialog does not use, so it is hidden.
			layout.findViewById(R.id.checkBox).setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.header)).setText(header);
			((TextView) layout.findViewById(R.id.message)).setText(message);

			Button ok = (Button) layout.findViewById(R.id.btOk);
			Button nok = (Button) layout.findViewById(R.id.btNOk);

			AppUtils.setClickListeners(this, ok, nok);

			ok.setText(okText.toUpperCase());
			nok.setText(nokText.toUpperCase());
		} else {
			View layout = View.inflate(context, R.layout.material_dialog_one_button_header, null);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layout);

			layout.findViewById(R.id.checkBox).setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.header)).setText(header);
			((TextView) layout.findViewById(R.id.message)).setText(message);

			Button ok = (Button) layout.findViewById(R.id.btOk);

			// Only btOk gets a listener, so the dialog closes either through it or by being
			// cancelled.
			AppUtils.setClickListeners(this, ok);

			ok.setText(okText.toUpperCase());
		}

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}
}
