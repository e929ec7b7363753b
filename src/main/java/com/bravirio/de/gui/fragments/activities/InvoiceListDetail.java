/*
 * Hosts an InvoiceDetailFragment, which gets the launching intent's extras as its arguments and is
 * added only on a fresh start. The options menu adds no items but returns true. Every selection
 * returns true, and only the action whose MenuAction ordinal is 3 finishes the activity.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.InvoiceDetailFragment;
import com.bravirio.de.utils.ActivityUtils;

public class InvoiceListDetail extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			Fragment fragment = new InvoiceDetailFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Arguments are set before the commit, while the fragment is not yet added; without
			// extras the fragment gets null arguments.
			fragment.setArguments(getIntent().getExtras());
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Return true so that the menu pop up is opened
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final MenuAction action = MenuAction.fromMenuId(item.getItemId());
        switch (action.ordinal()) {
        // Only ordinal 3 finishes the activity; every other item is consumed with no effect.
        case 3:
        	finish();
            return true;
        default:
          break;
        }
        return true;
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
