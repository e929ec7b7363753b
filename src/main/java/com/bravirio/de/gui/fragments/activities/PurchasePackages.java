/*
 * Hosts the package purchase screen on top of AppCompatActivity. On a fresh start, onCreate
 * creates a PurchasePackagesFragment with the intent's extras as arguments and adds it as the
 * whole content. onOptionsItemSelected hides the keyboard for every item and finishes on the Up
 * arrow.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.fragments.PurchasePackagesFragment;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

/**
 *
 *
 *
 *
 * This activity is used to select Packages in the application.
 *
 *
 */
public class PurchasePackages extends AppCompatActivity {

    /**
     * Set only on a fresh start; after recreation it stays null even though the restored fragment
     * is showing.
     */
    private PurchasePackagesFragment packagesFragment;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Skipped on recreation so the restored fragment is not duplicated.
        if (savedInstanceState == null) {
            packagesFragment = new PurchasePackagesFragment();
            // Passes the caller's extras through unchanged; when there are none, the arguments are
            // null.
            packagesFragment.setArguments(getIntent().getExtras());
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, packagesFragment);
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(
     * android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final View view = getCurrentFocus();
        // getCurrentFocus is null when no view holds focus, and then there is no keyboard to hide.
        if (view != null) {
            AppUtils.hideKeyboard(getApplicationContext(), view);
        }

        switch (item.getItemId()) {
        // Up in the action bar closes this screen and reports the item as handled.
        case android.R.id.home:
            finish();
            return true;
        default:
            // Other items fall back to the superclass, which decides the return value.
            return super.onOptionsItemSelected(item);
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
