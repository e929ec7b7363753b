/*
 * Builds the first-call prompt directly on a plain Dialog and picks a one-line or two-line button
 * layout from the measured width of both captions. Confirming sends DIALOG_FREE_CALL_OK to the
 * Handler when one was given. Cancelling sends nothing, because no cancel listener is set.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class FirstCallDialog extends Dialog implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = FirstCallDialog.class.getSimpleName();

	private final Handler handler;

	private final Context context;

	public FirstCallDialog(Activity activity, Handler handler) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btOk:
				// handler may be null, and in that case confirming only dismisses the dialog.
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(EventCode.DIALOG_FREE_CALL_OK.ordinal()));
				}
				dismiss();
				break;
			case R.id.btNOk:
				cancel();
				break;
		}
	}

	public Dialog build() {
		// Both captions are joined with no gap and uppercased, in the same form that is later set
		// on the buttons.
		String text = context.getResources().getString(R.string.first_call_btn_ok).toUpperCase() + context.getResources().getString(R.string.first_call_btn_nok).toUpperCase();

		final Paint textPaint = new Paint();
		final Rect bounds = new Rect();
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeSecondary));
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		View layout;
		// The text is measured with the default typeface at textSizeSecondary. For example,
		// captions measuring 310 px against a 280 px limit choose the two-line layout, and an
		// equal width also picks two lines.
		final boolean oneLineButton = bounds.width() < context.getResources().getDimensionPixelSize(R.dimen.dialog_max_buttons_width_dp);
		if (oneLineButton) {
			layout = View.inflate(context, R.layout.dialog_first_call, null);
		} else {
			layout = View.inflate(context, R.layout.dialog_first_call_two_line_buttons, null);
		}

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layout);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		Button ok = (Button) layout.findViewById(R.id.btOk);
		Button nok = (Button) layout.findViewById(R.id.btNOk);

		ok.setText(context.getResources().getString(R.string.first_call_btn_ok).toUpperCase());
		nok.setText(context.getResources().getString(R.string.first_call_btn_nok).toUpperCase());

		AppUtils.setClickListeners(this, ok, nok);

		// Both fonts are loaded from the assets folder on every build call.
		Typeface robotoRegularTf = Typeface.createFromAsset(context.getAssets(), "Roboto_Light.ttf");
		Typeface robotoSlabRegularTf = Typeface.createFromAsset(context.getAssets(), "RobotoSlab_Light.ttf");
		TextView tv = (TextView) layout.findViewById(R.id.welcome1);
		tv.setTypeface(robotoRegularTf);

		tv = (TextView) layout.findViewById(R.id.welcome2);
		tv.setTypeface(robotoSlabRegularTf);

		return this;
	}
}
