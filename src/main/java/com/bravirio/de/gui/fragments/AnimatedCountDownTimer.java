/*
 * Runs a footer slide animation for MessageDetailFragment using CountDownTimer ticks, then hands
 * off to a background task. Each onTick maps the remaining milliseconds onto a fixed 200 ms scale.
 * From that it sets the footer padding, the control container's vertical offset and the footer
 * text width, and it keeps the message list scrolled to its last row. onFinish snaps these values
 * to their end state and then starts VerifyNumberTask with the stored request on the thread-pool
 * executor.
 */
package com.bravirio.de.gui.fragments;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.LinearLayout;

import com.bravirio.de.api.request.SendSmsRequest;
import com.bravirio.de.tasks2.VerifyNumberTask;


class AnimatedCountDownTimer extends CountDownTimer {
	final MessageDetailFragment parent;
	final boolean reversed;
	final int startPadding;
	final int startWidth;
	final int endWidth;
	final SendSmsRequest items;

	AnimatedCountDownTimer(
		final MessageDetailFragment input1,
		final long millisInFuture,
		final long countDownInterval,
		final boolean input2,
		final int input3,
		final int input4,
		final int input5,
		final SendSmsRequest input6) {
		super(millisInFuture, countDownInterval);
		parent = input1;
		reversed = input2;
		startPadding = input3;
		startWidth = input4;
		endWidth = input5;
		items = input6;
	}

	@Override
	public void onFinish() {

		// When reversed, the footer ends with footerMinHeight of bottom padding; otherwise all of
		// its padding is cleared.
		if (reversed) {
			parent.footerView.setPadding(0, 0, 0, parent.footerMinHeight);
		} else {
			parent.footerView.setPadding(0, 0, 0, 0);
		}
		android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			startWidth, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		parent.footerText.setLayoutParams(param);

		parent.controlContainer.setTranslationY(0);
		if (parent.messageAdapter.getCount() > 0) {
			parent.messageList.setSelection(parent.messageAdapter.getCount() - 1);
		}
		new VerifyNumberTask(parent.handler, items, parent.appContext)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onTick(long millisUntilFinished) {

		if (reversed) {

			// Bottom padding grows from 0 toward footerMinHeight as the remaining time falls from
			// 200 to 0.
			parent.footerView
					.setPadding(
							0,
							0,
							0,
							(int) ((200 - millisUntilFinished) / 200f * parent.footerMinHeight));
		} else {
			// Top padding shrinks from startPadding toward 0 as the remaining time runs out.
			parent.footerView.setPadding(0,
					(int) (millisUntilFinished / 200f * startPadding), 0, 0);
		}
		// This equals millisUntilFinished / 200 times footerMinHeight, so with footerMinHeight 80
		// and 100 ms left the container sits 40 px down, and it reaches 0 at the end.
		parent.controlContainer.setTranslationY(parent.footerMinHeight - (200 - millisUntilFinished)
						/ 200f
						* parent.footerMinHeight);
		// Blend from the end width towards the start width over the 200 ms animation
		int width = (int) (((200 - millisUntilFinished) * startWidth)
				/ 200 + (millisUntilFinished * endWidth) / 200);

		android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				width, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

		parent.footerText.setLayoutParams(param);

		if (parent.messageAdapter.getCount() > 0) {
			parent.messageList.setSelection(parent.messageAdapter.getCount() - 1);
		}

	}

}
