/*
 * Hosts the phone library test screen. onCreate adds a PhoneLibTestFragment on a fresh start.
 * onCreateOptionsMenu shows a menu with no items of its own. onOptionsItemSelected turns the item
 * id into a MenuAction and finishes only for BACK_BUTTON.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.PhoneLibTestFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * Activity to test the phone library.
 *
 *
 */
public class PhoneLibTest extends BaseActivity {

    /** The Constant TAG. */
    private static final String tag = PhoneLibTest.class.getName();

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the base class's onCreate.
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Fragments are added only on a fresh start; the manager restores them after recreation.
        if (savedInstanceState == null) {
            final PhoneLibTestFragment fragment = new PhoneLibTestFragment();
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without adding items, so the menu is shown but this activity contributes
        // nothing to it.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onOptionsItemSelected(
     * android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final String logMessage;
        // The item id is mapped to a MenuAction; only BACK_BUTTON acts here.
        final MenuAction menuItem = MenuAction.fromMenuId(item.getItemId());
        logMessage = "Selected OptionsItem: " + menuItem;
        switch (menuItem) {
        // BACK_BUTTON closes the screen.
        case BACK_BUTTON:
            finish();
            break;
        default:
        }
        // True is returned for every item, even unmatched ones, so no item reaches the
        // superclass's default handling.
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
