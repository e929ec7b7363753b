/*
 * Opens the bonus code screen from a link. On a fresh start, onCreate takes the code from the
 * launching intent's URI path, passes it to a RedeemBonusCodeFragment under the BONUS_CODE key,
 * and adds the fragment as the whole content. The fragment is added even when no code can be read.
 * The Up arrow hides the keyboard and closes the screen.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.RedeemBonusCodeFragment;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

/**
 *
 *
 *
 *
 * This activity displays the RedeemBonusCodeFragment.
 *
 *
 */
public class RedeemBonusCode extends AppCompatActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the restored fragment keeps its arguments.
        if (savedInstanceState == null) {
            final Fragment fragment = new RedeemBonusCodeFragment();
            // An intent with no data URI makes getData return null, and the NullPointerException
            // lands in the catch.
            try {
                // The code is the URI path with the first "/RedeemBonusCodeOutApp/" removed; for
                // example, "/RedeemBonusCodeOutApp/X1" gives "X1". replaceFirst reads a regex,
                // and this prefix holds no special characters.
                String promoCode = getIntent().getData().getPath().replaceFirst("/RedeemBonusCodeOutApp/", "");
                Bundle b = new Bundle();
                // The key is the enum constant's toString, which the fragment must use to read the
                // code back.
                b.putString(IntentExtra.BONUS_CODE.toString(), promoCode);
                fragment.setArguments(b);
            } catch (Exception e) {
                // Only the stack trace is printed; the fragment then has no arguments.
                e.printStackTrace();
            }
            // Reached whether or not the code was read, so the screen always opens.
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
        final View view = getCurrentFocus();
        // The keyboard is hidden before any item is handled.
        if (view != null) AppUtils.hideKeyboard(getApplicationContext(), view);

        switch (item.getItemId()) {
        // Up finishes this activity and consumes the item.
        case android.R.id.home:
            finish();
            return true;
        default:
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
