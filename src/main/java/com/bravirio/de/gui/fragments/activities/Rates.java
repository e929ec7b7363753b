/*
 * Hosts the rates list and puts a search action in the action bar. onCreate adds a RatesFragment,
 * or looks up the restored one, so ratesFragment is kept for the menu handler. Choosing search
 * tells that fragment to show its search field. Any other menu item hides the keyboard and closes
 * the screen. onStart logs a screen view.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.RatesFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

/**
 *
 *
 *
 *
 * This activity displays the rates.
 *
 *
 */
public class Rates extends BaseActivity {

    /** The ratesFragment. */
    private RatesFragment ratesFragment;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate, as in the sibling activities.
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Adds the fragment on a fresh start; after recreation takes back the restored one.
        if (savedInstanceState == null) {
            // The field keeps the new fragment so the search action can reach it later.
            ratesFragment = new RatesFragment();
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, ratesFragment);
            ft.commit();
        } else {
            // Without this lookup the field would be null after a rotation and the search action
            // would do nothing.
            ratesFragment = (RatesFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Clearing first keeps the search item from being added twice when the menu is rebuilt.
        menu.clear();
        // The item id 15 is what onOptionsItemSelected passes to MenuAction.fromMenuId to pick the
        // search branch.
        MenuItem item = menu.add(Menu.NONE, 15,
                Menu.NONE, getString(R.string.ab_search_rates));
        item.setIcon(R.drawable.ic_action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final MenuAction menuItem = MenuAction.fromMenuId(item.getItemId());
        switch (menuItem) {
            case SEARCH_RATES:
                // Guards against a fragment that is missing or not attached, where changing its
                // views could fail.
                if (ratesFragment != null && ratesFragment.isAdded()) {
                    ratesFragment.setSearchVisible(true);
                }
                break;
            default:
                // Any item other than search, including the Up arrow, hides the keyboard and then
                // finishes the activity.
                View view = getCurrentFocus();
                if (view != null) {
                    AppUtils.hideKeyboard(getApplicationContext(), view);
                }

                finish();
        }
        // Every item is reported as handled, so the superclass never sees one.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Logged after super.onStart, each time the screen becomes visible again, not only on
        // first creation.
        com.bravirio.de.utils.Helpers.logScreenView(Rates.class.getSimpleName());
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
