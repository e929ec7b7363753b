/*
 * Drives the app's calling rules through Robolectric against a live API server. Each test gets a
 * CallSetup that starts the server and registers an account. It then opens the dial pad on Main, a
 * CallScreen, or AutomaticCallForward with a MAKE_CALL intent, and lets background work settle
 * through settleUntil. Finally it checks which activity or dialog came next, the server's credit,
 * the SIP service's active call or the stored preferences. The helpers dialpad and handOver hold
 * the click sequences that the gate tests share, and the After hook tears the setup down so no
 * server or service outlives a test.
 */
package com.bravirio.de.call;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.activities.AutomaticCallForward;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.dialogs.TopUpRedirectDialog;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.gui.tasks.LoadDialCodesTask;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules calls rest on: credit, registration, the number, the account lock and the SIP credentials. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    /**
     * Built fresh for every test in start(); tests reach the application, the API server and the
     * SIP service controller through it.
     */
    private CallSetup setup;
    /**
     * Account id returned by register(); the top-up test reads this account's server-side credit
     * with it.
     */
    private int account;

    @Before
    public void start() throws Exception {
        // The constructor points the API and SIP hosts at the server and saves its certificates,
        // and register() then talks to that server, so the two steps must run in this order.
        setup = new CallSetup();
        account = setup.register();
    }

    /**
     * Destroys the SIP service if one was started, stops the server and clears the pjsua2.server
     * property, so the next test starts from nothing.
     */
    @After
    public void stop() {
        setup.stop();
    }

    /**
     * Opens Main, switches the pager to page 2 and waits until the dial button exists there. It
     * then types the number and presses dial, and returns the controller so the caller can tear
     * the screen down.
     */
    private ActivityController<Main> dialpad(String number) throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.get().viewPager.setCurrentItem(2);
        settleUntil(() -> main.get().findViewById(R.id.fabDial));
        ((EditText) main.get().findViewById(R.id.number)).setText(number);
        main.get().findViewById(R.id.fabDial).performClick();
        // Repeats a settle whose condition already holds ten times, giving the tasks and dialogs
        // the click started time to run before the caller inspects the result.
        for (int i = 0; i < 10; i++) {
            settleUntil(() -> true);
        }
        return main;
    }

    private ActivityController<AutomaticCallForward> handOver(String number) throws Exception {
        // The intent another app would send: the custom MAKE_CALL action with the number under the
        // PHONE_NUMBER extra.
        Intent makeCall = new Intent("bravirio.intent.action.MAKE_CALL").putExtra(IntentExtra.PHONE_NUMBER.toString(), number);
        ActivityController<AutomaticCallForward> forward = Robolectric.buildActivity(AutomaticCallForward.class, makeCall).setup();
        // The condition yields null rather than false until the dialog card is visible, the same
        // null-until-ready form every wait in this class uses.
        settleUntil(() -> forward.get().findViewById(R.id.cvDialog).getVisibility() == View.VISIBLE ? true : null);
        View ok = forward.get().findViewById(R.id.btnOk);
        (ok.isShown() ? ok : forward.get().findViewById(R.id.btnOkTwoLines)).performClick();
        return forward;
    }

    /** The SIP server refuses a call the credit can't pay (402); the screen offers the top-up. */
    @Test
    public void callWithoutCreditIsRefusedWithTopUp() throws Exception {
        // open() starts the SIP service first when none is running, then creates and resumes the
        // call screen, which binds that service.
        ActivityController<CallScreen> call = setup.open(CallSetup.callScreen("493012345678"));
        CallScreen screen = call.get();
        String credit = screen.getString(R.string.settings_credit);
        // Waits until the call state text reads the settings_credit string, which is the screen's
        // answer to the server's refusal.
        settleUntil(() -> credit.equals(String.valueOf(((TextView) screen.findViewById(R.id.tvCallState)).getText())) ? true : null);
        // The dialog is fetched only after the state text changed, and it must be the top-up
        // redirect.
        Dialog topUp = settleUntil(() -> ShadowDialog.getLatestDialog());
        assertTrue(topUp instanceof TopUpRedirectDialog);
        // The freshly registered account has zero credit on the server, which is why the call was
        // refused.
        assertEquals(0f, setup.server.credit(account), 0f);

        // Pressing OK must start PurchaseSelection and finish the call screen.
        topUp.findViewById(R.id.btOk).performClick();
        assertEquals(PurchaseSelection.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        call.pause().stop().destroy();
    }

    /** The registration gate: an unregistered user gets the registration dialog, not a call. */
    @Test
    public void unregisteredUserIsSentToRegister() throws Exception {
        // Undoes the registered flag that register() set, so the dial click meets the registration
        // gate.
        AppPreferences.setRegistered(setup.app, false);
        ActivityController<Main> main = dialpad("493012345678");
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegistrationDialog);
        // With the gate shown, no activity may have been started.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().destroy();
    }

    /** An empty number on the dial pad starts nothing. */
    @Test
    public void emptyNumberStartsNothing() throws Exception {
        ActivityController<Main> main = dialpad("");
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // An empty number shows no dialog either, not even the registration one.
        assertNull(ShadowDialog.getLatestDialog());
        main.pause().stop().destroy();
    }

    /** Hanging up before the dial goes out (1 s after the screen binds) places no call. */
    @Test
    public void hangUpBeforeTheDialPlacesNoCall() throws Exception {
        ActivityController<CallScreen> call = setup.open(CallSetup.callScreen("493012345678"));
        // Pressed right after open, before the delayed dial can fire.
        call.get().findViewById(R.id.clearCallButton).performClick();
        settleUntil(() -> call.get().isFinishing() ? true : null);
        // After the screen is finishing, twenty more settles give a dial that was still scheduled
        // the chance to fire; the active call must still be null afterwards.
        for (int i = 0; i < 20; i++) {
            settleUntil(() -> true);
        }
        assertNull(setup.service.get().getActiveCall());
        call.pause().stop().destroy();
    }

    /** Back before the dial goes out closes the screen and places no call either. */
    @Test
    public void backBeforeTheDialPlacesNoCall() throws Exception {
        ActivityController<CallScreen> call = setup.open(CallSetup.callScreen("493012345678"));
        // Back is pressed before the dial goes out; the screen must be finishing at once.
        call.get().onBackPressed();
        assertTrue(call.get().isFinishing());
        for (int i = 0; i < 20; i++) {
            settleUntil(() -> true);
        }
        assertNull(setup.service.get().getActiveCall());
        call.pause().stop().destroy();
    }

    /** Copy on the dial pad's number field keeps the number; paste with an empty clipboard changes nothing. */
    @Test
    public void copyAndEmptyPasteKeepTheNumber() throws Exception {
        // Main is built directly here because no dial click is needed, only the number field on
        // page 2.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.get().viewPager.setCurrentItem(2);
        // settleUntil hands back the field once it exists.
        EditText number = settleUntil(() -> main.get().findViewById(R.id.number));
        number.setText("4930123");
        // Selects the first four characters, "4930", so the clipboard check can tell the selection
        // from the whole text.
        number.setSelection(0, 4);
        number.onTextContextMenuItem(android.R.id.copy);
        assertEquals("4930123", number.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) setup.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4930", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With the clipboard emptied, pasting must leave the field's text as it was.
        clipboard.clearPrimaryClip();
        number.onTextContextMenuItem(android.R.id.paste);
        assertEquals("4930123", number.getText().toString());
        main.pause().stop().destroy();
    }

    /** A number from another app that can't be a phone number goes to the phone's own dialer. */
    @Test
    public void impossibleNumberFromAnotherAppGoesToThePhone() throws Exception {
        // "12" is too short to pass as a phone number, so the forward screen must hand it on.
        ActivityController<AutomaticCallForward> forward = handOver("12");
        // The dial intent is read from the application's record of started activities.
        Intent dial = shadowOf(setup.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The number goes out unchanged as a tel: URI with ACTION_CALL.
        assertEquals("tel:12", dial.getDataString());
        assertTrue(forward.get().isFinishing());
        forward.destroy();
    }

    /** A locked account gets the lock screen instead of a call out of another app. */
    @Test
    public void lockedAccountGetsTheLockScreen() throws Exception {
        // Sets the ACCOUNT_LOCKED flag in the default preferences; commit writes synchronously, so
        // the flag is stored before the forward screen starts.
        PreferenceManager.getDefaultSharedPreferences(setup.app).edit().putBoolean("ACCOUNT_LOCKED", true).commit();
        // A valid international number, so the lock alone decides where the screen goes.
        ActivityController<AutomaticCallForward> forward = handOver("+493012345678");
        assertEquals(AccountLocked.class.getName(), shadowOf(forward.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(forward.get().isFinishing());
        forward.destroy();
    }

    /** A registration the SIP server refuses (stale password) fetches the SIP credentials again. */
    @Test
    public void refusedRegistrationFetchesCredentialsAgain() throws Exception {
        // Keeps the password register() fetched, so the test can tell when the same one comes back
        // from the server.
        String password = AppPreferences.getSipPassword();
        AppPreferences.setSipPassword(setup.app, "stale");
        // The retry counter starts at 1 and is checked again at the end, so the refetch must leave
        // it at that value.
        AppPreferences.setSipRetry(setup.app, 1);
        SipService service = setup.startSipService();
        // The stored password turning from "stale" back to the fetched one shows the credentials
        // were fetched again.
        settleUntil(() -> password.equals(AppPreferences.getSipPassword()) ? true : null);
        settleUntil(() -> AppPreferences.getSipRetry() == 1 ? true : null);
        assertFalse(service.isCallActive());
    }

    /** A change of country replaces the exit and trunk codes numbers are read with, even after the old ones were read. */
    @Test
    public void countryChangeReplacesTheDialCodes() throws Exception {
        // Filled from a callback; an empty list means the work has not finished yet.
        ArrayList<Boolean> done = new ArrayList<>();
        CountryDao.loadCountriesFromServer(setup.app, () -> done.add(true));
        settleUntil(() -> done.isEmpty() ? null : true);
        // After the country list is loaded, the exit codes read earlier for Germany are still the
        // single "00".
        assertArrayEquals(new String[]{"00"}, AppPreferences.getExitCodes());

        done.clear();
        // The handler runs on the main looper and adds the message's Boolean to done, which ends
        // the wait below.
        new LoadDialCodesTask(setup.app, new Handler(Looper.getMainLooper(), message -> done.add((Boolean) message.obj)), "USA")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> done.isEmpty() ? null : true);
        assertArrayEquals(new String[]{"011"}, AppPreferences.getExitCodes());
        // The new country brings the exit code "011" and the trunk list "1" followed by a null
        // entry.
        assertEquals(Arrays.asList("1", null), AppPreferences.getTrunkCodes());
    }
}
