/*
 * Shows a WebViewFragment on top of AppCompatActivity and routes back presses to it. On a fresh
 * start the fragment needs the intent's extras as arguments, and the activity finishes at once
 * when there are none. After recreation the restored fragment is looked up so back keeps working.
 * Menu items open the message detail screen or close this one.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.fragments.WebViewFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * This activity displays the WebViewFragment.
 *
 *
 */
public class WebViewAccountLocked extends AppCompatActivity {

    /** The fragment. */
    private WebViewFragment fragment;

    /*
     * (non-Javadoc)
     *
     * @see androidx.activity.ComponentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The back press goes only to the fragment; super.onBackPressed is never called, so the
        // system back action does not close this activity by itself.
        if (fragment != null && fragment.isAdded()) {
            fragment.handleBack();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        Bundle extras;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            // getExtras returns null for an intent without extras, and the screen then finishes
            // with nothing shown.
            if (extras != null) {
                fragment = new WebViewFragment();
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // Arguments must be set before the fragment is added, since a fragment cannot take
                // arguments once it is attached.
                fragment.setArguments(extras);
                ft.add(android.R.id.content, fragment);
                ft.commit();
            } else finish();
        } else {
            // A restored instance reuses the existing fragment, so back handling keeps reaching
            // it.
            fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // MESSAGE_DETAILS opens MessageDetail and BACK_BUTTON finishes; other items return false, so normal
        // handling continues.
        final MenuAction menuItem = MenuAction.fromMenuId(item.getItemId());
        switch (menuItem) {
        case MESSAGE_DETAILS:
            // Open the message detail screen
            startActivity(new Intent(this, MessageDetail.class));
            break;
        case BACK_BUTTON:
            finish();
            break;
        default:
            // Returning false lets unmatched items reach normal menu handling.
            return false;
        }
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
