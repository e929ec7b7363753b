/*
 * Runs the Settings activity against a local ApiServer with a registered account and checks what
 * its dialogs change. These are the account language at the server and on screen, and the language
 * Main then uses. They also cover the microphone level and audio defaults in the default shared
 * preferences, the API type chosen in a hidden dialog, and log out. Setup reuses
 * AccountTest.registeredIn after Registered creates the server and account, and the server is
 * stopped after each test. Dialogs are reached through shownDialog.
 */
package com.bravirio.de.account;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravirio.de.IntroActivity;
import com.bravirio.de.StartActivity;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.credit.Registered;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.activities.Settings;
import com.bravirio.de.sip.R;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Language, audio levels and log out from the settings screen; the API settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private int account;

    @Before
    public void register() throws Exception {
        server = Registered.server(context);
        account = Registered.account(context, server, "settings@example.com");
        AccountTest.registeredIn(context, server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits for a dialog that is showing, not just created, and returns it; it only looks at the
     * latest dialog, so call it after the click that opens the wanted one.
     */
    private static Dialog shownDialog() throws Exception {
        return settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
    }

    /** German is chosen, the server keeps it, the screen shows it and Main is told to restart. */
    @Test
    public void languageChanged() throws Exception {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        screen.findViewById(R.id.rlLanguage).performClick();
        Dialog dialog = shownDialog();
        dialog.findViewById(R.id.llGerman).performClick();
        dialog.findViewById(R.id.btOk).performClick();
        // The server keeps the language as its short code in the account JSON.
        settleUntil(() -> "de".equals(server.account(account).path("language").asText()) ? true : null);
        TextView head = screen.findViewById(R.id.tvLanguageHead);
        // The heading is awaited in German, showing that the open screen reloaded its texts.
        settleUntil(() -> "Sprache".equals(head.getText().toString()) ? true : null);
        // Result code 2 is what Settings sets after a language change; the French test waits for
        // the same code.
        assertEquals(2, shadowOf(screen).getResultCode());
    }

    /** After the switch to French, Main, started again, shows its More rows in French. */
    @Test
    public void switchedLanguageReachesMain() throws Exception {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        screen.findViewById(R.id.rlLanguage).performClick();
        Dialog dialog = shownDialog();
        dialog.findViewById(R.id.llFrench).performClick();
        dialog.findViewById(R.id.btOk).performClick();
        // Waiting for result 2 means Main is only built after the change has been made.
        settleUntil(() -> shadowOf(screen).getResultCode() == 2 ? true : null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // settleUntil returns the invoices row once Main's layout holds it.
        TextView invoices = settleUntil(() -> main.findViewById(R.id.invoiceList));
        assertEquals("Factures", invoices.getText().toString());
    }

    /** A mic level is stored, and reset audio puts the defaults back. */
    @Test
    public void micLevelSetAndReset() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        screen.findViewById(R.id.rlMicValue).performClick();
        Dialog level = shownDialog();
        SeekBar bar = level.findViewById(R.id.seekBar);
        // 5 is the level the reset restores, as checked below, so the slider's maximum must store
        // something else.
        bar.setProgress(bar.getMax());
        level.findViewById(R.id.btOk).performClick();
        // The fallback is 5, so a level that was never saved also fails the next assertion.
        float set = prefs.getFloat("PREF_SIP_TX_LEVEL", 5f);
        assertFalse(set == 5f);

        screen.findViewById(R.id.rlResetAudio).performClick();
        shownDialog().findViewById(R.id.btOk).performClick();
        // The fallback here is 0, so only a stored 5 ends the wait.
        settleUntil(() -> prefs.getFloat("PREF_SIP_TX_LEVEL", 0f) == 5f ? true : null);
        // Reset also turns echo cancelling back on; the fallback false makes a missing key fail.
        assertEquals(true, prefs.getBoolean("PREF_SIP_ECHO_CANCEL", false));
    }

    /** Three quick touches on the image open the API settings; the code's password shows the choices, debug is stored. */
    @Test
    public void apiTypeChosen() throws Exception {
        // ServerConfig fields are static and shared by every test, so the hosts are saved and put
        // back in finally, whatever the outcome.
        String apiHost = ServerConfig.apiHost, myHost = ServerConfig.myHost;
        try {
            Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
            View image = screen.findViewById(R.id.sip_image_debug);
            for (int i = 0; i < 3; i++) {
                // Three ACTION_UP events at time and position zero count as the quick touches that
                // open the hidden dialog.
                image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            }
            Dialog dialog = shownDialog();
            ((EditText) dialog.findViewById(R.id.test_password)).setText("DEBUG_PASSWORD_PLACEHOLDER");
            dialog.findViewById(R.id.test_ok_button).performClick();
            // The options table is checked straight after OK, with no wait.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.options_table).getVisibility());
            dialog.findViewById(R.id.row_debug).performClick();
            // The choice is stored under APIType in the default preferences and changes
            // ServerConfig.apiHost at once.
            assertEquals("debug", PreferenceManager.getDefaultSharedPreferences(context).getString("APIType", null));
            assertEquals("api3.backend.example", ServerConfig.apiHost);
        } finally {
            ServerConfig.apiHost = apiHost;
            ServerConfig.myHost = myHost;
        }
    }

    /** Log out clears the account, closes settings with result 1, and the next start shows the intro. */
    @Test
    public void logoutLandsOnRegistration() throws Exception {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        screen.findViewById(R.id.rlLogout).performClick();
        // OK on the confirmation starts the log out; the screen finishing is awaited before its
        // result code is read.
        shownDialog().findViewById(R.id.btOk).performClick();
        settleUntil(() -> screen.isFinishing() ? true : null);
        // Result 1 is what Settings hands its caller on log out.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertFalse(AppPreferences.isRegistered());
        // A new StartActivity goes to the intro because the registered flag is now false.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
