/*
 * Hosts the registration screen and wires the activity-level callbacks to its
 * RegistrationFragment. onCreate adds the fragment, or looks up the restored one, into the shared
 * field. The back, menu and permission callbacks each check that field before use. The menu offers
 * support, which opens SupportAccountLocked with the entered number, email and error text, and,
 * when enabled, a language dialog driven by the fragment's handler. A granted REGISTRATION
 * permission pair makes the fragment prefill the phone fields.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.core.PermissionType;
import com.bravirio.de.gui.dialogs.LanguageDialog;
import com.bravirio.de.gui.fragments.RegistrationFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PermissionUtils;

import java.util.Locale;

/**
 * Extends AppCompatActivity directly and builds its own action bar items.
 */
public class RegistrationNew extends AppCompatActivity {

    /**
     * A public constant holding the fully qualified class name.
     */
    public static final String className = RegistrationNew.class.getName();

    /** The registration fragment. */
    private RegistrationFragment fragment;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // While the country picker's help panel is visible, back only hides that panel and the
        // screen stays open.
        if (fragment != null && fragment.isAdded()
                && fragment.countryPicker.helpContainer.getVisibility() == View.VISIBLE)
            fragment.countryPicker.hideHelp();
        else {
            // Sets result code 1 before closing, so a caller that started this screen for a result
            // can tell it was left by back.
            setResult(1);
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only on a fresh start; after recreation the restored fragment is looked up
        // so the menu, back and permission branches keep working.
        if (savedInstanceState == null) {
            // Receives the intent's extras unchanged as its arguments.
            fragment = new RegistrationFragment();
            fragment.setArguments(getIntent().getExtras());
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        } else {
            fragment = (RegistrationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final int order = Menu.NONE;
        int menuOrder = AppUtils.NONE;
        String languageCode = Locale.getDefault().getLanguage();
        // The language item is added only when the chooser is enabled. Ids 13 and 9 must match
        // what MenuAction.fromMenuId maps to LANGUAGE and SUPPORT.
        if (AppPreferences.isShowLanguageChooser()) {
            final MenuItem language = menu.add(order, 13, order,
                    getString(R.string.dialog_language_header));
            language.setIcon(R.drawable.ic_action_totalcontrol);
            language.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The settings icon is tinted white through SRC_IN, so only its shape is kept and every
        // drawn pixel becomes white.
        Drawable settingsdraw = getResources().getDrawable(R.drawable.ic_settings);
        settingsdraw.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Id 9 is added every time, unlike the language item, so support is always offered.
        final MenuItem settings = menu.add(order, 9, order,
                getString(R.string.settings_support));
        settings.setIcon(settingsdraw);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final MenuAction menuItem = MenuAction.fromMenuId(item.getItemId());

        switch (menuItem) {
            case SUPPORT:
                // views must exist, because the extras below read the number, email and error text
                // from it.
                if (fragment != null && fragment.isAdded() && fragment.views != null) {

                    // Open the support screen
                    final Intent showSettingsActivity = new Intent(getApplicationContext(), SupportAccountLocked.class);

                    showSettingsActivity.putExtra(IntentExtra.SUPPORT_OPENED_FROM.toString(), FeedbackReason.REGISTRATION.toString());
                    // Passes the full number as the CLI extra, so support sees what was entered
                    // even before registration finishes.
                    showSettingsActivity.putExtra(IntentExtra.SUPPORT_CLI.toString(), fragment.views.getFullNumber());
                    showSettingsActivity.putExtra(IntentExtra.SUPPORT_EMAIL.toString(), fragment.views.getEmail());
                    showSettingsActivity.putExtra(IntentExtra.ERROR_TEXT.toString(), fragment.views.numberErrorText.getText().toString());
                    // The device's local IP address goes along with the error text.
                    showSettingsActivity.putExtra(IntentExtra.ERROR_IP_ADDRESS.toString(), AppUtils.getLocalIpAddress());

                    startActivity(showSettingsActivity);
                }
                break;
            case LANGUAGE:
                // Show the language dialog
                if (fragment != null && fragment.isAdded() && fragment.handler != null) {
                    // The dialog gets the fragment's handler, so a chosen language is reported
                    // back to the fragment.
                    final LanguageDialog dialog = new LanguageDialog(this, fragment.handler, false);
                    dialog.build();
                    dialog.show();
                }
                break;

            default:
                // Items other than support and language go to the shared menu handler, and its
                // result is returned unchanged.
                return ActivityUtils.handleMenuItem(this, item);
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code selects the permission group; only REGISTRATION acts here.
        final PermissionType permissionType = PermissionType.fromIndex(requestCode);
        final int permissionLength = permissions.length;
        final int grantResultsLength = grantResults.length;
        switch (permissionType) {
            // requestPermissionsForGroup runs before the grants are checked, whatever they are.
            case REGISTRATION:
                // Called for every REGISTRATION result, before the grants are checked.
                PermissionUtils.requestPermissionsForGroup(getApplicationContext(), requestCode);
                // Needs at least two results with both of the first two granted; for example,
                // [GRANTED, DENIED] or a single GRANTED leads to no prefill.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Prefill the fields
                    if (fragment != null && fragment.isAdded()) {
                        // Only when the fragment is attached, since prefilling touches its views.
                        fragment.prefillPhoneFields();
                    }
                }
                break;
            default:
        }
    }

}
