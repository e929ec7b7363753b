package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.MessageDetailFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 * Hosts MessageDetailFragment.
 */
public class MessageDetail extends BaseActivity {

    private MessageDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            detailFragment = new MessageDetailFragment();
            // Arguments are set only when the intent has extras. Otherwise the fragment starts
            // without arguments.
            if (getIntent() != null && getIntent().getExtras() != null) {
                detailFragment.setArguments(getIntent().getExtras());
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, detailFragment);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
