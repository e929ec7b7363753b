/*
 * Hosts an InvoiceListFragment in android.R.id.content and adds it only on a fresh start. After
 * recreation the fragment manager restores it, and no reference to it is kept.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.InvoiceListFragment;
import com.bravirio.de.utils.ActivityUtils;

public class InvoiceList extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);
		
		// Without this check a recreated activity would add a second fragment on top of the
		// restored one.
		if (savedInstanceState == null) {
			InvoiceListFragment fragment = new InvoiceListFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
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
