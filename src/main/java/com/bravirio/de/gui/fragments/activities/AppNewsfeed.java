/*
 * Shows an AppNewsfeedFragment in android.R.id.content. On a fresh start it adds the fragment and
 * cancels the notification with id 4324343. After recreation both steps are skipped, because the
 * fragment manager restores the fragment.
 */
package com.bravirio.de.gui.fragments.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.AppNewsfeedFragment;
import com.bravirio.de.utils.ActivityUtils;

public class AppNewsfeed extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			AppNewsfeedFragment newsfeedFragment = new AppNewsfeedFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, newsfeedFragment);
			transaction.commit();

			// The cancel runs only when savedInstanceState is null, so recreating the activity
			// does not cancel a notification posted in the meantime.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
			notificationManager.cancel(4324343);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
