/*
 * Shows the support screen on top of AppCompatActivity and answers its storage permission request.
 * onCreate adds a SupportFragment with the intent's extras, or looks up the restored one, so the
 * permission callback can reach it. When the WRITE_EXTERNAL_STORAGE result arrives, a grant makes
 * the fragment prepare a log file. Any other outcome goes straight to the email chooser. The Up
 * arrow hides the keyboard and closes the screen.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.PermissionType;
import com.bravirio.de.gui.fragments.SupportFragment;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PermissionUtils;

/**
 *
 *
 *
 *
 * This activity displays the SupportFragment screen.
 *
 *
 */
public class SupportAccountLocked extends AppCompatActivity {

    /** The support fragment. */
    private SupportFragment fragment;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the restored fragment is looked up instead.
        if (savedInstanceState == null) {
            // The caller's extras, such as the reason, number, email and error text sent from
            // registration, become the fragment's arguments.
            fragment = new SupportFragment();
            fragment.setArguments(getIntent().getExtras());
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        } else {
            // Without this lookup the field would be null after recreation, and the permission
            // callback would fail.
            fragment = (SupportFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    /* (non-Javadoc)
     * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(
     * android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item first hides the keyboard, if a view has focus.
        final View view = getCurrentFocus();
        if (view != null) AppUtils.hideKeyboard(getApplicationContext(), view);

        switch (item.getItemId()) {
        // Up closes the screen and consumes the item.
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
     * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Runs for every request code, before the result is examined.
        PermissionUtils.requestPermissionsForGroup(getApplicationContext(), requestCode);
        final PermissionType permissionType = PermissionType.fromIndex(requestCode);
        switch (permissionType) {
        case WRITE_EXTERNAL_STORAGE:
            // An empty result array, as when the request is interrupted, counts as denied and goes
            // to the else branch.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With the permission granted, the log file is prepared.
                fragment.prepareLogFile();
            } else {
                // No Permission
                fragment.startEmailChooser();
            }
            break;
        default:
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
