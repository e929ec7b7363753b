package com.bravirio.de;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.fragments.activities.RedeemBonusCode;
import com.bravirio.de.gui.fragments.activities.RedeemBonusCodeInApp;
import com.bravirio.de.gui.fragments.activities.Settings;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;

/**
 * The launcher, and where every bravirio:// link arrives. It shows nothing itself: a locked
 * account goes to AccountLocked, a registered user or one who chose to go without registering
 * goes to Main or the linked screen, anyone else to the intro first. Main and the intro report
 * back through FinishAction result codes.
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
            Intent intent = getIntent();
            Class<?> screen = linkedScreen(intent.getData());
            if (screen != null) {
                // The linked screen opens on its own; it reads the link itself.
                startActivity(new Intent(this, screen).setData(intent.getData()));
                finish();
                return;
            }
            Intent main = new Intent(this, Main.class);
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

    /**
     * The screen a link (e.g. from MessageDialog or another app) opens besides Main, or null for
     * Main: bravirio://language and //profile open Settings, //purchase and //help the web view,
     * paths /RedeemBonusCodeOutApp/<code> and /RedeemBonusCodeInApp/<code> the voucher screens.
     * Main's own hosts (invite, favorites, contacts, dialpad, credit, settings) pick its tab.
     */
    private static Class<?> linkedScreen(Uri link) {
        if (link == null) {
            return null;
        }
        String host = String.valueOf(link.getHost());
        String path = String.valueOf(link.getPath());
        if (path.startsWith("/RedeemBonusCodeOutApp/")) {
            return RedeemBonusCode.class;
        } else if (path.startsWith("/RedeemBonusCodeInApp/")) {
            return RedeemBonusCodeInApp.class;
        } else if (host.equals("language") || host.equals("profile")) {
            return Settings.class;
        } else if (host.equals("purchase") || host.equals("help")) {
            return WebViewActivity.class;
        }
        return null;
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
