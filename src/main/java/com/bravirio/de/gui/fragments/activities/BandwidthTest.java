/*
 * Shows a BandwidthTestFragment in android.R.id.content. On a fresh start it adds the fragment and
 * cancels notification id 4324343, the same id AppNewsfeed cancels. After recreation both steps
 * are skipped, because the fragment manager restores the fragment.
 */
package com.bravirio.de.gui.fragments.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.BandwidthTestFragment;
import com.bravirio.de.utils.ActivityUtils;

public class BandwidthTest extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			BandwidthTestFragment  fragment = new BandwidthTestFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();

			// The cancel runs only on a fresh start, so recreating the activity leaves a later
			// notification with that id in place.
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
