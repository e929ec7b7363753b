/*
 * Hosts a CallListFragment and drives its action mode and reloading from the action bar. The
 * delete item (id 8) is added every time, and the load item (id 16) only when
 * AppPreferences.getCli() is non-empty. Selection switches on the MenuAction ordinal: the delete
 * case turns on action mode and collapses the groups when the adapter has any, and the load case
 * calls loadCallList(true). Back leaves action mode before it closes the activity, and permission
 * results go to the fragment's CallHelper through startCallFlow.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.CallListFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.CallHelper;

public class CallList extends BaseActivity {

	private CallListFragment callListFragment;

	@Override
	public void onBackPressed() {
		// Back first leaves action mode when its layout is visible, and only otherwise closes the
		// activity. callListFragment is set in onCreate, both on a fresh start and after a restore.
		if (null != callListFragment && callListFragment.isAdded() && View.VISIBLE == callListFragment.actionModeLayout.getVisibility()) {
			callListFragment.setActionMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			callListFragment = new CallListFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, callListFragment);
			transaction.commit();
		} else {
			callListFragment = (CallListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add menu item
		menu.add(0, 8, 0, getString(R.string.ab_delete_calllist))
			.setIcon(2131165195)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// getCli is checked for null before isEmpty, so a missing CLI hides the load item without
		// throwing.
		if (null != AppPreferences.getCli() && false == AppPreferences.getCli().isEmpty()) {
			menu.add(0, 16, 0, getString(R.string.ab_load))
				.setIcon(2131165199)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final MenuAction action = MenuAction.fromMenuId(item.getItemId());
		switch (action.ordinal()) {
		case 8:
			if ((null != callListFragment) && (true == callListFragment.isAdded())) {
				// Action mode starts only when there is at least one group to select; with an
				// empty or missing adapter the item does nothing.
				if ((null != callListFragment.adapter) && (0 < callListFragment.adapter.getGroupCount())) {
					callListFragment.setActionMode(true);
					callListFragment.collapseAllGroups();
				}
			}
			break;

		case 16:
			if ((null != callListFragment) && (true == callListFragment.isAdded())) {
				callListFragment.loadCallList(true);
			}
			break;

		default:
			// Any ordinal not matched above finishes the activity; every branch returns true, so
			// no item reaches the superclass handling.
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code goes unchanged to startCallFlow. The permissions and grantResults
		// arrays are not read here, and the result is dropped when the fragment is detached or has
		// no CallHelper.
		if ((null != callListFragment) && (true == callListFragment.isAdded())) {
			CallHelper callHandler = callListFragment.callHandler;
			if (null != callHandler) {
				callHandler.startCallFlow(requestCode);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A screen view named Callhistory is logged on every start, so coming back from another
		// activity logs it again.
		com.bravirio.de.utils.Helpers.logScreenView("Callhistory");
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
