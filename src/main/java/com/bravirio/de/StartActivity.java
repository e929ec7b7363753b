package com.bravirio.de;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.activities.AccountLocked;

/**
 * The launcher. It shows nothing itself: a locked account goes to AccountLocked, a registered user
 * or one who chose to go without registering goes to Main, anyone else to the intro. Main and the
 * intro report back through FinishAction result codes.
 */
public class StartActivity extends AppCompatActivity {

    static final int REQUEST_MAIN = 1;
    static final int REQUEST_INTRO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the screen it opened is restored above it.
        if (savedInstanceState == null) {
            route(false);
        }
    }

    private void route(boolean restarted) {
        if (AppPreferences.isAccountLocked()) {
            startActivity(new Intent(this, AccountLocked.class));
            finish();
        } else if (AppPreferences.isRegistered() || AppPreferences.isSkipRegistration()) {
            Intent main = new Intent(this, Main.class);
            Intent intent = getIntent();
            String numberToDial = intent.getStringExtra(IntentExtra.NUMBER_TO_DIAL.toString());
            if (numberToDial != null) {
                main.putExtra(IntentExtra.NUMBER_TO_DIAL.toString(), numberToDial);
            }
            main.putExtra(IntentExtra.RESTARTED.toString(),
                    restarted || intent.getBooleanExtra(IntentExtra.RESTARTED.toString(), false));
            main.putExtra("AUTHTOKEN", intent.getBooleanExtra("AUTHTOKEN", false));
            // A deep link (e.g. bravirio://credit) picks Main's tab.
            main.setData(intent.getData());
            startActivityForResult(main, REQUEST_MAIN);
            // Handed over once: a restarted Main neither dials, nor follows the link, nor renews
            // the session again.
            intent.removeExtra(IntentExtra.NUMBER_TO_DIAL.toString());
            intent.removeExtra("AUTHTOKEN");
            intent.setData(null);
        } else {
            startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_INTRO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (FinishAction.fromIndex(resultCode)) {
            case RESTART_MAINPAGER:
                route(true);
                break;
            case FINISH_INTRO:
                // Registration, "use without registering" or an account lock ended the intro.
                route(false);
                break;
            case FINISH_APP:
            default:
                finish();
                break;
        }
    }
}
