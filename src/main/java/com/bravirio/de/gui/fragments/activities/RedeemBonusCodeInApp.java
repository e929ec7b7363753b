/*
 * Matches RedeemBonusCode, but runs on top of BaseActivity and strips the "/RedeemBonusCodeInApp/"
 * prefix. On a fresh start the bonus code from the intent's URI path goes to a
 * RedeemBonusCodeFragment under BONUS_CODE, and the fragment is added as the whole content.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.RedeemBonusCodeFragment;
import com.bravirio.de.utils.ActivityUtils;

/**
 *
 *
 *
 *
 * This activity displays the RedeemBonusCodeFragment.
 *
 *
 */
public class RedeemBonusCodeInApp extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            final Fragment fragment = new RedeemBonusCodeFragment();
            // A missing data URI throws here and skips the arguments, leaving the fragment without
            // a code.
            try {
                // The code is the path with the first "/RedeemBonusCodeInApp/" removed; for
                // example, "/RedeemBonusCodeInApp/X1" gives "X1".
                String promoCode = getIntent().getData().getPath().replaceFirst("/RedeemBonusCodeInApp/", "");
                Bundle b = new Bundle();
                // Stored under the enum's toString, the same key the fragment reads.
                b.putString(IntentExtra.BONUS_CODE.toString(), promoCode);
                fragment.setArguments(b);
            } catch (Exception e) {
                // The failure is only printed, and startup continues.
                e.printStackTrace();
            }
            // Added even when reading the code failed.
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
