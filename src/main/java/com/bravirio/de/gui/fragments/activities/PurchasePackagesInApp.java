/*
 * Shows the same PurchasePackagesFragment as PurchasePackages, but on top of BaseActivity and
 * without its own menu handling. The fragment gets the launching intent's extras as arguments and
 * is added only on a fresh start.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.PurchasePackagesFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * Class PurchasePackagesInApp.
 *
 *
 */
public class PurchasePackagesInApp extends BaseActivity {

    /**
     * Non-null only after a fresh start; recreation leaves it unset.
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
        // A restored instance already has its fragment, so adding again would show two.
        if (savedInstanceState == null) {
            packagesFragment = new PurchasePackagesFragment();
            // Null arguments when the intent has no extras.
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
