/*
 * Hosts an AddContactFragment, passing the launching intent's extras as its arguments, and routes
 * back presses and menu actions to it. The fragment's public forceSave flag decides which of two
 * icons the action-bar item shows. Tapping that item flips the flag, and invalidateOptionsMenu
 * rebuilds the menu with the other icon. Back presses and any other menu item call the fragment's
 * saveContact. A permission result for the type at ordinal 2 that is not granted finishes the
 * activity.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.MenuAction;
import com.bravirio.de.core.PermissionType;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.AddContactFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.PermissionUtils;

public class AddContact extends BaseActivity {

	private AddContactFragment contFragment;

	@Override
	public void onBackPressed() {
		// Back never calls super here: when the fragment is attached the press goes to
		// saveContact, and otherwise it does nothing.
		if (null != contFragment && true == contFragment.isAdded()) {
			contFragment.saveContact();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			contFragment = new AddContactFragment();
			contFragment.setArguments(getIntent().getExtras());
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, contFragment);
			transaction.commit();
		} else {
			contFragment = (AddContactFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an attached fragment no item is added, but true is still returned.
		if (null != contFragment && true == contFragment.isAdded()) {
	        // add menu item
	        if (true == contFragment.forceSave) {
	        	menu.add(0, 12, 0, getResources().getString(R.string.ab_add_contact_star)).setIcon(2131166303)
	        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        } else {
	        	menu.add(0, 12, 0, getResources().getString(R.string.ab_add_contact_star)).setIcon(2131166304)
	        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
		}
		return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final MenuAction action = MenuAction.fromMenuId(item.getItemId());
        // Cases match the ordinal of the MenuAction mapped from the item id, not the id passed to
        // menu.add.
        switch (action.ordinal()) {
        case 12:
        	if (null != contFragment && true == contFragment.isAdded()) {
        		// The new flag shows only after the menu is rebuilt, because onCreateOptionsMenu
        		// reads forceSave only when it runs, which invalidateOptionsMenu triggers.
        		contFragment.forceSave = !contFragment.forceSave;
        		// recreate menu
                invalidateOptionsMenu();
        	}
            return true;
        default:
        	// Every other item saves the contact when the fragment is attached; true is returned
        	// either way.
        	if (null != contFragment && true == contFragment.isAdded()) {
        		contFragment.saveContact();
        	}
            return true;
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each result is first passed to PermissionUtils.requestPermissionsForGroup with the
		// request code, before the result itself is inspected.
		PermissionUtils.requestPermissionsForGroup(getApplicationContext(), requestCode);

		final PermissionType receivedPermissionType = PermissionType.fromIndex(requestCode);

		switch (receivedPermissionType.ordinal()) {
		case 2:
			// Only the first entry is checked. An empty grantResults array, as when the request is
			// interrupted, counts as denied and finishes the activity.
			if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				break;
			}
			else {
				AddContact.this.finish();
			}
			break;

		default:
			break;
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
