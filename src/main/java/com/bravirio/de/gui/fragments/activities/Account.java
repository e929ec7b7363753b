/*
 * Hosts an AccountFragment full-screen in android.R.id.content and adds a support action to the
 * action bar. On a fresh start onCreate adds a new fragment. After recreation it reads the
 * restored one back from the fragment manager, and onBackPressed uses that reference so the
 * fragment's ui can close an open container before the activity closes. Selecting the support
 * action starts the Support activity with these extras: the account-changed reason, the stored CLI
 * prefix and CLI, the email and the local IP address. Other items go to
 * ActivityUtils.handleMenuItem.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.AccountFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

public class Account extends BaseActivity {

	private AccountFragment fragment;

	@Override
	public void onBackPressed() {
		// hideActiveContainer is called only when the fragment is attached, and a true result
		// consumes the press. A null or detached fragment, or a false result, falls through to the
		// default back handling.
		if (null == fragment || false == fragment.isAdded() || false == fragment.ui.hideActiveContainer()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		// The fragment is added only on a fresh start, since the fragment manager restores it
		// after recreation. In that case the field is taken back from the fragment manager, so
		// back presses still reach the restored fragment.
		if (savedInstanceState == null) {
			fragment = new AccountFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
		} else {
			fragment = (AccountFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Drawable support = getResources().getDrawable(2131165707);

		// SRC_IN keeps the drawable's shape from its alpha and replaces its colours with white
		// before it is used as the icon.
		support.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		// Item id 9 in group 0, shown as an icon in the action bar; returning true makes the menu
		// appear.
		menu.add(0, 9, 0, getString(R.string.settings_support))
			.setIcon(support).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final MenuAction action = MenuAction.fromMenuId(item.getItemId());

		// The switch tests the ordinal of the MenuAction that fromMenuId maps the item id to, not
		// the raw item id.
		switch (action.ordinal()) {
		case 9:
			Intent intent = new Intent(getApplicationContext(), Support.class);
			intent.putExtra(IntentExtra.SUPPORT_OPENED_FROM.toString(), FeedbackReason.ACCOUNT_CHANGED.toString());
			// Prefix and CLI are joined directly, e.g. prefix "A" and CLI "B" give "AB"; a null
			// part turns into the text null through string concatenation.
			intent.putExtra(IntentExtra.SUPPORT_CLI.toString(), AppPreferences.getCliPrefix() + AppPreferences.getCli());
			intent.putExtra(IntentExtra.SUPPORT_EMAIL.toString(), AppPreferences.getEmail());
			intent.putExtra(IntentExtra.ERROR_IP_ADDRESS.toString(), AppUtils.getLocalIpAddress());
			startActivity(intent);
			return true;

		default:
			return ActivityUtils.handleMenuItem(this, item);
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
