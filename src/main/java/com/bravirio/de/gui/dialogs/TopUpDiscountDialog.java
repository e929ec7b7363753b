/*
 * Discount offer dialog with a live countdown to the offer's expiry. The constructor computes the
 * whole seconds left from AppPreferences.getOfferExpire and the current clock. buildDialog picks
 * one of two layouts by measuring whether both uppercased button labels fit within a width limit,
 * fills the headline and text with the offer percentage, and starts a once-per-second tick.
 * CountdownHandler holds the dialog weakly; on each message 4711 it decrements the counter,
 * redraws the text and reposts. onCancel removes pending 4711 messages to end that loop. OK posts
 * DIALOG_TOPUP_DISCOUNT_OK to the caller's Handler before cancelling.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class TopUpDiscountDialog extends Dialog implements
		View.OnClickListener, DialogInterface.OnCancelListener {
	public static final String TAG = TopUpDiscountDialog.class.getName();
	/**
	 * Created by a field initializer, so it binds to the Looper of the thread that constructs the
	 * dialog. That thread must have a Looper.
	 */
	CountdownHandler countdownHandler = new CountdownHandler(this);
    private final Context appContext;
	private final Handler callbackHandler;
	/**
	 * Format string with one placeholder for the formatted duration, read once so each tick only
	 * has to format.
	 */
	private final String countdownFormat;

    /**
     * Decremented by CountdownHandler on each tick while messages keep coming.
     */
    private long remainingSeconds;
	private TextView countdownText;

    public TopUpDiscountDialog(final Activity activity,
			final Handler callbackHandler) {
		super(activity, R.style.NewDialog);

        this.appContext = activity.getApplicationContext();
        this.callbackHandler = callbackHandler;

		countdownFormat = appContext.getResources().getString(
				R.string.discount_text2);
		long offerExpire = AppPreferences.getOfferExpire();
		long now = System.currentTimeMillis();
		// Integer division truncates toward zero: 90,500 ms left gives 90. An expired offer gives
		// zero or a negative value.
		remainingSeconds = (offerExpire - now) / 1000;
	}

	public Dialog buildDialog() {

		final View view;
		// Both labels are joined and measured as one string, at textSizeSecondary in the default
		// typeface, to estimate the width the buttons need side by side.
		String buttons = this.appContext.getResources()
				.getString(R.string.discount_btn_ok).toUpperCase()
				+ this.appContext.getResources()
				.getString(R.string.discount_btn_nok).toUpperCase();
		final Paint paint = new Paint();
		final Rect bounds = new Rect();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(this.appContext.getResources().getDimension(
				R.dimen.textSizeSecondary));
		// bounds receives the pixel box of that text. For example, 310 px measured against a 280
		// px limit selects the two-line button layout.
		paint.getTextBounds(buttons, 0, buttons.length(), bounds);
		int textWidth = bounds.width();
		final int widthMax = this.appContext.getResources()
				.getDimensionPixelSize(R.dimen.dialog_max_buttons_width_dp);
		// both button labels fit next to each other
		final boolean useHeader = textWidth < widthMax;

		// The test is strict, so a text width exactly equal to the limit also takes the two-line
		// layout.
		if (useHeader) {
			view = View.inflate(this.appContext,
					R.layout.dialog_topup_discount, null);
		} else {
			view = View.inflate(this.appContext,
					R.layout.dialog_topup_discount_two_line_buttons, null);
		}
        // requestWindowFeature has to come before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
		final Button ok = (Button) view.findViewById(R.id.btOk);
		final Button no = (Button) view.findViewById(R.id.btNOk);

		ok.setText(this.appContext.getResources()
				.getString(R.string.discount_btn_ok).toUpperCase());
		no.setText(this.appContext.getResources()
				.getString(R.string.discount_btn_nok).toUpperCase());
		AppUtils.setClickListeners(this, ok, no);
		Typeface roboto = Typeface.createFromAsset(this.appContext.getAssets(),
				"Roboto_Light.ttf");
		Typeface robotoSlab = Typeface.createFromAsset(this.appContext.getAssets(),
				"RobotoSlab_Light.ttf");

		((TextView) view.findViewById(R.id.welcome1)).setTypeface(roboto);
		((TextView) view.findViewById(R.id.welcome2)).setTypeface(robotoSlab);

		((TextView) view.findViewById(R.id.headline))
				.setText(String.format(this.appContext.getResources()
						.getString(R.string.discount_headline),
						AppPreferences.getOfferPercentage() + "%"));
		((TextView) view.findViewById(R.id.text1))
				.setText(String.format(this.appContext.getResources()
						.getString(R.string.discount_text1),
						AppPreferences.getOfferPercentage() + "%"));
		countdownText = ((TextView) view.findViewById(R.id.text2));

		// Only a positive remainder starts the tick. Otherwise a fixed zero time is shown and no
		// message is posted.
		if (remainingSeconds > 0) {
			countdownText.setText(String.format(countdownFormat,
					AppUtils.formatDuration(remainingSeconds)));

			// countdown tick, once per second
			countdownHandler
					.sendEmptyMessageDelayed(4711, 1000);
		} else {
			countdownText.setText(String.format(countdownFormat, "00:00:00"));
		}
		return this;
	}

	/**
	 * Removing 4711 here ends the loop, because the handler reposts itself for as long as the
	 * dialog object is still reachable.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		countdownHandler.removeMessages(4711);
		dismiss();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btNOk:
			cancel();
			break;
		case R.id.btOk:
			if (callbackHandler != null) {
				// The what value is the enum ordinal. It is sent before cancel(), so the caller
				// learns of the acceptance even as the dialog closes.
				callbackHandler.sendMessage(callbackHandler.obtainMessage(EventCode.DIALOG_TOPUP_DISCOUNT_OK.ordinal()));
			}
			cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Static nested class holding a WeakReference, so queued messages do not keep the dialog from
	 * being garbage-collected.
	 */
	static class CountdownHandler extends Handler {
		WeakReference<TopUpDiscountDialog> dialogRef;

		CountdownHandler(TopUpDiscountDialog dialog) {
			this.dialogRef = new WeakReference<TopUpDiscountDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {

			final TopUpDiscountDialog dialog = dialogRef.get();
			if (dialog != null) {
				// Decrements before redrawing, so the first tick, one second after buildDialog,
				// shows remainingSeconds minus one. Nothing here checks for zero; each tick
				// repeats until onCancel removes the message or the dialog is collected.
				--dialog.remainingSeconds;
				dialog.countdownText.setText(String.format(
						dialog.countdownFormat,
						AppUtils.formatDuration(dialog.remainingSeconds)));
				sendEmptyMessageDelayed(4711, 1000);

			}
		}
	}
}
