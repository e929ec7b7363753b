/*
 * Hosts a MessageListFragment in android.R.id.content and adds it only when savedInstanceState is
 * null. The messageFragment field is set only on that path and stays null after recreation,
 * because the restored fragment is not looked up.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.MessageListFragment;
import com.bravirio.de.utils.ActivityUtils;

public class MessageActivity extends BaseActivity {

    private MessageListFragment messageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            messageFragment = new MessageListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, messageFragment);
            transaction.commit();
        }
    }
}
