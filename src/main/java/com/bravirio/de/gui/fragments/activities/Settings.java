/*
 * Hosts the preferences screen. On a fresh start, onCreate adds a SettingsFragment and reads the
 * launching URI's host: "language" asks the fragment to open the language choice at creation, and
 * "profile" asks it to open the account. onActivityResult starts a background LoadData task when
 * request code 10 returns.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.SettingsFragment;
import com.bravirio.de.gui.tasks.LoadData;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * This activity displays the preferences.
 *
 *
 */
public class Settings extends BaseActivity {

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
        // Request code 10 reloads data whatever the result code, so cancelling the started screen
        // also triggers the load.
        case 10:
            final LoadData loadcontacts = new LoadData(getApplicationContext());
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
            // AsyncTasks on the default serial executor.
            loadcontacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            break;
        default:
        }
        // Called after the switch, so every result still reaches the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            final Fragment fragment = new SettingsFragment();
            // Only an intent with a data URI can choose a section; otherwise the fragment opens in
            // its default state.
            if (getIntent().getData() != null) {
                // The host is the part after the scheme; for example, a URI whose host is
                // "profile" selects the account.
                String path = getIntent().getData().getHost();
                // Both checks run on their own, but one host can match at most one of them.
                if ("language".equals(path))
                    ((SettingsFragment) fragment).setShowLanguageOnCreate(true);
                if ("profile".equals(path))
                    ((SettingsFragment) fragment).setOpenAccountOnCreate(true);
            }

            // The flags are set before the fragment is added, so they are in place when the
            // fragment is created.
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
