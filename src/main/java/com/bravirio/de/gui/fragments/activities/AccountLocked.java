package com.bravirio.de.gui.fragments.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.SupportFragment;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.UpdateDialogs;

/**
 * Shows the support form prefilled for a locked account and may force an update on resume.
 */
public class AccountLocked extends AppCompatActivity {
	
	private SupportFragment lockedFragment;

	@Override
	public void onBackPressed() {
		// Back is consumed only when the attached fragment's handleBackPressed returns true.
		// Otherwise the activity closes.
		if ((null != lockedFragment) && (true == lockedFragment.isAdded()) && (true == lockedFragment.handleBackPressed())) {
			return;
		}
		
		
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
		super.onCreate(savedInstanceState);

		// The arguments are built only on a fresh start. After recreation the restored fragment
		// is looked up, so back still reaches it.
		if (savedInstanceState == null) {
			lockedFragment = new SupportFragment();
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String sCli = mySharedPreferences.getString("CLI", null);
            String sCliPrefix = mySharedPreferences.getString("CLI_PREFIX", null);
            // The parts are concatenated before the check, and a null part would show up as "null"
            // in the text. The check below replaces the whole value with "-".
            String sCompleteCli = sCliPrefix + sCli;
            // Fall back to "-" when the CLI or its prefix is missing
            if (com.bravirio.de.utils.Helpers.isEmpty(sCli) || com.bravirio.de.utils.Helpers.isEmpty(sCliPrefix)) {
                sCompleteCli = "-";
            }
			final Bundle newBundle = new Bundle();
			newBundle.putString(IntentExtra.SUPPORT_OPENED_FROM.toString(), FeedbackReason.ACCOUNT_LOCKED.toString());
            newBundle.putString(IntentExtra.SUPPORT_CLI.toString(), sCompleteCli);
            // The email from the Shared preferences can be empty
			newBundle.putString(IntentExtra.SUPPORT_EMAIL.toString(), mySharedPreferences.getString("EMAIL", "-"));
            newBundle.putString(IntentExtra.ERROR_CODE.toString(), "102.103.607");
            lockedFragment.setArguments(newBundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, lockedFragment);
			transaction.commit();
		} else {
			lockedFragment = (SupportFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // Posts the update check with a delay each time onResume is called
        if (true == AppPreferences.shouldUpdate()
                && false == UpdateDialogs.isUpdateDialogShowing()
                && true == UpdateDialogs.shouldForceUpdate(getApplicationContext())) {
            // This is scheduled on every resume while all three conditions hold. The runnable
            // fires 2000 ms later.
            new Handler().postDelayed(new LockedAccountRunnable(this), 2000);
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
}
