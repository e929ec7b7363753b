/*
 * Shows the password recovery screen. On a fresh start, onCreate creates a
 * PasswordRecoveryFragment, hands it the launching intent's extras as arguments, and adds it as
 * the whole content view. It extends BaseActivity and adds no menu handling of its own.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.PasswordRecoveryFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 * The Class PasswordRecovery.
 */
public class PasswordRecovery extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragment and its
        // arguments itself.
        if (savedInstanceState == null) {
            // The arguments are null when the intent carries no extras, so the fragment has to
            // cope with missing arguments.
            final Fragment fragment = new PasswordRecoveryFragment();
            // Add Extras to fragment
            fragment.setArguments(getIntent().getExtras());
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
