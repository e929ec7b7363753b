/*
 * Shows the same PasswordRecoveryFragment as PasswordRecovery, but extends AppCompatActivity
 * directly instead of BaseActivity. The fragment receives the intent's extras on a fresh start.
 * onOptionsItemSelected hides the soft keyboard and closes the screen on the Up arrow.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.gui.fragments.PasswordRecoveryFragment;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

/**
 *
 * The Class PasswordRecoveryRegistration.
 */
public class PasswordRecoveryRegistration extends AppCompatActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, matching the order in the sibling activities.
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // On recreation the restored fragment is reused, so no second fragment is added.
        if (savedInstanceState == null) {
            final Fragment fragment = new PasswordRecoveryFragment();
            // Add Extras to fragment
            fragment.setArguments(getIntent().getExtras());
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /* (non-Javadoc)
     * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(
     * android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The keyboard is hidden for every menu item, including the ones passed on to super, so it
        // does not stay open after the screen closes.
        final View view = getCurrentFocus();
        if (view != null) AppUtils.hideKeyboard(getApplicationContext(), view);

        switch (item.getItemId()) {
        // The action bar's Up arrow finishes this activity, which returns to whatever is below it
        // in the back stack, and reports the item as handled.
        case android.R.id.home:
            finish();
            return true;
        default:
            // Any other item goes to the default AppCompat handling, which decides the return
            // value.
            return super.onOptionsItemSelected(item);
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
