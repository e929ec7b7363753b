/*
 * Hosts the UI elements screen: onCreate adds a UiElementsFragment as the whole content on a fresh
 * start, and the lifecycle callbacks only defer to the base class.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.UiElementsFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * This activity displays the UiElementsFragment.
 *
 *
 */
public class UIElements extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // After recreation the manager restores the fragment, so none is added again.
        if (savedInstanceState == null) {
            final UiElementsFragment fragment = new UiElementsFragment();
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
