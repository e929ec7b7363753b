/*
 * Hosts an OtherAppInfoFragment in android.R.id.content and adds it only on a fresh start.
 * appInfoFragment is assigned only on that path, so after recreation it stays null while the
 * fragment manager shows the restored fragment. Nothing else in the class reads it.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.OtherAppInfoFragment;
import com.bravirio.de.utils.ActivityUtils;

public class OtherAppInfo extends BaseActivity{

    private OtherAppInfoFragment appInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            appInfoFragment = new OtherAppInfoFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, appInfoFragment);
            transaction.commit();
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
