/*
 * Registration journeys through the registration form, each against the API server that FormTest
 * starts and whose certificates it saves: logging in to an existing account, creating a new one,
 * being sent to the lock screen, and asking for a password reset. Accounts are added on the server
 * first. openForm then types the national part of the number after Germany's code, and verifyBySms
 * completes any SMS check. Each test ends by checking the stored registration state, the activity
 * the form started, or the server's records.
 */
package com.bravirio.de.registration;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.fragments.activities.PasswordRecoveryRegistration;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends FormTest {

    /** Log in with e-mail and password for a number already in use. */
    @Test
    public void logInWithEmailAndPassword() throws Exception {
        // The stored number is 49 plus the digits typed into the form, so the form finds it in use
        // and asks for the password.
        server.addAccount("anna@example.org", "secret12", "+4915112345678");
        RegistrationNew reg = openForm("15112345678");
        reg.findViewById(R.id.btNumberOK).performClick();
        settleUntil(() -> reg.findViewById(R.id.etPassword).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText("anna@example.org");
        ((MaterialEditText) reg.findViewById(R.id.etPassword)).setText("secret12");
        reg.findViewById(R.id.btDataOK).performClick();
        // The account has made no calls from this number yet: the number is confirmed by SMS.
        verifyBySms(reg, "4915112345678");
        // Finishing marks the end of registration; the stored flag is checked after it.
        settleUntil(() -> reg.isFinishing() ? reg : null);
        assertTrue(AppPreferences.isRegistered());
    }

    /** A new number, its SMS code, e-mail and password make an account and end registration. */
    @Test
    public void registerWithNumberCodeEmailAndPassword() throws Exception {
        RegistrationNew reg = openForm("15198765432");
        reg.findViewById(R.id.btNumberOK).performClick();
        // For a new number the SMS check comes before the e-mail and password fields.
        verifyBySms(reg, "4915198765432");
        settleUntil(() -> reg.findViewById(R.id.etPassword).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText("ben@example.org");
        ((MaterialEditText) reg.findViewById(R.id.etPassword)).setText("secret34");
        reg.findViewById(R.id.btDataOK).performClick();
        settleUntil(() -> reg.isFinishing() ? reg : null);
        assertTrue(AppPreferences.isRegistered());
        // The form must finish with result code 10, and the server must then hold the new account.
        assertEquals(10, shadowOf(reg).getResultCode());
        assertNotNull(server.accountIdOf("ben@example.org"));
    }

    /** Locked account: the login goes through, the account data answers 423 and AccountLocked opens. */
    @Test
    public void lockedAccountOpensAccountLocked() throws Exception {
        // addAccount returns the account id, which lockAccount takes to lock the account before
        // the form opens.
        server.lockAccount(server.addAccount("carl@example.org", "secret56", "+4915155555555"), true);
        RegistrationNew reg = openForm("15155555555");
        reg.findViewById(R.id.btNumberOK).performClick();
        settleUntil(() -> reg.findViewById(R.id.etPassword).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText("carl@example.org");
        ((MaterialEditText) reg.findViewById(R.id.etPassword)).setText("secret56");
        reg.findViewById(R.id.btDataOK).performClick();
        settleUntil(() -> reg.isFinishing() ? reg : null);
        // The form finishes and starts the lock screen; the account stays unregistered but is
        // marked locked.
        assertEquals(AccountLocked.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.isRegistered());
        assertTrue(AppPreferences.isAccountLocked());
    }

    /** A reset request from the registration help text's screen is accepted. */
    @Test
    public void passwordResetIsAccepted() throws Exception {
        server.addAccount("dora@example.org", "secret78", "+4915166666666");
        // This screen is opened on its own, without the registration form.
        PasswordRecoveryRegistration screen = Robolectric.buildActivity(PasswordRecoveryRegistration.class).setup().get();
        ((MaterialEditText) screen.findViewById(R.id.etEmail)).setText("dora@example.org");
        screen.findViewById(R.id.btSend).performClick();
        Dialog answer = settleUntil(() -> ShadowDialog.getLatestDialog());
        assertTrue(answer instanceof ErrorDialog);
        // The server's last sent message must be the reset; index 1 of that outbox entry holds the
        // value compared.
        assertEquals("password_reset", server.outbox().get(server.outbox().size() - 1)[1]);
    }
}
