package com.bravirio.de.gui.fragments.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.fragments.FPurchaseSelection;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

import java.util.Locale;

/**
 *
 *
 *
 *
 * Activity for package and promo selection
 *
 *
 */
public class PurchaseSelection extends AppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so its setup applies before the activity is created.
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        // When the stored language code passes the isNotEmpty check and differs from the device language,
        // ignoring case, it is applied before setContentView inflates the layout.
        if (com.bravirio.de.utils.Helpers.isNotEmpty(AppPreferences.getAppLanguageCode())
                && !AppPreferences.getAppLanguageCode().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            AppUtils.setLanguage(getApplicationContext(), AppPreferences.getAppLanguageCode());
        }

        // The layout declares the fragment looked up below by R.id.fragment, so nothing is added
        // by transaction here.
        setContentView(R.layout.activity_purchase);
        toolbar = findViewById(R.id.toolbar);
        // The toolbar from the layout becomes the action bar.
        setSupportActionBar(toolbar);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        FPurchaseSelection fragment;
        // The screen stays only when REGISTERED is true or the stored AUTH_TOKEN passes the isEmpty
        // check; a missing token is read as null. Otherwise it finishes at once.
        if (sharedPrefs.getBoolean("REGISTERED", false)
                || com.bravirio.de.utils.Helpers.isEmpty(sharedPrefs.getString("AUTH_TOKEN", null))) {
            fragment = (FPurchaseSelection) getSupportFragmentManager().findFragmentById(R.id.fragment);
        } else {
            finish();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only BACK_BUTTON acts; every item is reported as handled.
        final MenuAction menuItem = MenuAction.fromMenuId(item.getItemId());
        switch (menuItem) {
            case BACK_BUTTON:
                finish();
                break;
            default:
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
