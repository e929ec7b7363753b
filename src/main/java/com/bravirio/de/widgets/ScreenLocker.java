/*
 * An overlay layout that consumes every touch it receives and switches the host activity into or
 * out of fullscreen when shown or hidden. scheduleShow starts a Timer whose task sends message 0
 * to a Handler, so show runs on the handler's thread rather than the timer thread. Window flags
 * change only after setActivity has been called; before that only the visibility changes.
 */
package com.bravirio.de.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenLocker extends RelativeLayout implements View.OnTouchListener {
	private Activity activity;
	private Timer timer;
	/**
	 * Built without a Looper argument, so it is bound to the looper of the thread that creates
	 * this view. Message 0 calls show and 1 calls hide.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case 0:
				show();
				break;
			case 1:
				hide();
				break;
				default:
					super.handleMessage(msg);
			}
		};
	};

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public void hide() {
		int hidden = 8;
		setVisibility(hidden);
		if(activity != null){
			Window window = activity.getWindow();
			// Reverses show: adds FORCE_NOT_FULLSCREEN and clears FULLSCREEN.
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		

	}
	
	/**
	 * Delay is in milliseconds. Any pending timer is cancelled first, so only the latest schedule
	 * fires.
	 */
	public void scheduleShow(int delay){
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new LockTimerTask(), delay);
	}
	
	public void cancelTimer(){
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if(activity != null){
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}
	
	

	/**
	 * Returning true consumes each touch sent to this view, so views behind it do not get them
	 * while it is visible.
	 */
	public boolean onTouch(View view, MotionEvent motionEvent) {

		return true;
	}
	
	private class LockTimerTask extends TimerTask{
		public void run() {
			// Runs on the timer's own thread; posting to the handler moves the view and window
			// changes onto the handler's thread.
			handler.sendMessage(handler.obtainMessage(0));
		}
	}
}
