/*
 * Passes the launching intent's extras, when present, to the detail fragment as its arguments and
 * keeps a reference to the fragment. After recreation the reference is read back from the fragment
 * manager. The action-bar item with id 8 uses the call-list delete label and turns on the
 * fragment's action mode.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.MessageDetailFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

/**
 * Hosts MessageDetailFragment, with a delete item in the action bar.
 */
public class MessageDetail extends BaseActivity {

    private MessageDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            detailFragment = new MessageDetailFragment();
            // Both the intent and its extras are checked, so a launch without extras leaves the
            // fragment without arguments.
            if (getIntent() != null && getIntent().getExtras() != null) {
                detailFragment.setArguments(getIntent().getExtras());
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, detailFragment);
            transaction.commit();
        } else {
            // Reading the restored fragment back keeps the delete item working after recreation;
            // otherwise the field would stay null and the item would do nothing.
            detailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 8, 0, getString(R.string.ab_delete_calllist))
            .setIcon(R.drawable.ic_action_delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no messages, the delete item does nothing.
        if (item.getItemId() == 8 && detailFragment != null && detailFragment.messageAdapter.getCount() > 0) {
            detailFragment.setActionMode(true);
        }
        // True is returned for every item, including items that do nothing, so none reaches the
        // superclass handling.
        return true;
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
