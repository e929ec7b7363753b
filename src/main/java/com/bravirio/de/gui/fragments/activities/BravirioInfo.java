/*
 * Hosts the app info screen in a plain activity. On a fresh start, onCreate adds a new
 * AppInfoFragment as the whole content view. The start and stop callbacks only defer to the base
 * class.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.AppInfoFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * This activity displays the BravirioInfoFragment.
 *
 *
 */
public class BravirioInfo extends BaseActivity {

    /**
     * Assigned only when the activity starts fresh; after recreation it stays null, because the
     * restored fragment is not looked up.
     */
    private AppInfoFragment fragment;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so whatever it configures is in place before the base
        // class's creation logic.
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment it added earlier, so adding
        // again would stack a second copy over the first.
        if (savedInstanceState == null) {
            fragment = new AppInfoFragment();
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
