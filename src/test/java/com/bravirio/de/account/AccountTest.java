/*
 * Exercises the Account activity against a local ApiServer. Each test opens the screen and works
 * one of its parts by clicks and typed text: billing, e-mail, password, number or auto top-up. It
 * then checks the account JSON the server stores and, where there is one, the toast, dialog or
 * field error the screen shows. Before each test a server and account are made through Registered,
 * and registeredIn adds the country list, country codes and hosts the screen needs. The server is
 * stopped after each test. Waits use settleUntil with lambdas that yield null until the awaited
 * condition holds.
 */
package com.bravirio.de.account;

import static com.bravirio.de.credit.Registered.dialogShows;
import static com.bravirio.de.credit.Registered.settleUntil;
import static com.bravirio.de.credit.Registered.shown;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.credit.Registered;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.gui.fragments.activities.Account;
import com.bravirio.de.gui.fragments.views.VBilling;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.stubs.api.ApiServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen's changes reach the API stand-in and are read back from it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Made in register() and stopped in stop(), so each test talks to its own server.
     */
    private ApiServer server;
    /**
     * The server's id of the account made in register(); tests read that account's JSON back by
     * it.
     */
    private int account;

    @Before
    public void register() throws Exception {
        server = Registered.server(context);
        account = Registered.account(context, server, "account@example.com");
        // Runs after the account exists, because createAppClientId inside it reads the stored
        // e-mail.
        registeredIn(context, server);
    }

    /** What registration leaves besides the account: the countries list and the chosen country and number. */
    public static void registeredIn(Context context, ApiServer server) throws Exception {
        // A one-element array, because the callback lambda cannot assign a captured local
        // variable.
        boolean[] loaded = {false};
        CountryDao.loadCountriesFromServer(context, () -> loaded[0] = true);
        // Blocks until the load callback has run, so the country table is filled before any screen
        // reads it.
        settleUntil(() -> loaded[0] ? true : null);
        // The chosen country as its two- and three-letter codes and its calling prefix 49; the
        // number test relies on this prefix.
        AppPreferences.setCountry2LetterCode(context, "DE");
        AppPreferences.setCountry3LetterCode(context, "DEU");
        AppPreferences.setCliPrefix(context, "49");
        AppPreferences.createAppClientId(context, AppPreferences.getEmail());
        // Speed-test and help requests go to the same local server as the API calls.
        ServerConfig.speedTestHost = server.hostPort();
        ServerConfig.helpHost = server.hostPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume on a fresh Account activity, so a second call stands
     * for a new visit with empty fields.
     */
    private Account open() {
        return Robolectric.buildActivity(Account.class).setup().get();
    }

    private static void type(Account screen, int id, String text) {
        type(screen.findViewById(id), text);
    }

    /** Types into a text field or a MaterialEditText, as a finger on the keyboard would. */
    public static void type(View field, String text) {
        // A MaterialEditText gets its text through its own setText; any other view must be an
        // EditText, or the cast throws.
        if (field instanceof MaterialEditText) {
            ((MaterialEditText) field).setText(text);
        } else {
            ((EditText) field).setText(text);
        }
    }

    /** The billing address is saved and shown again on the next visit. */
    @Test
    public void billingAddressSavedAndReadBack() throws Exception {
        Account screen = open();
        // The billing row opens the billing form, whose country spinner is filled from the loaded
        // countries.
        screen.findViewById(R.id.rlBilling).performClick();
        Spinner country = screen.findViewById(R.id.spinnerCountry);
        // Waits until the spinner is visible, holds more than one entry and has a selection, so
        // that indexOf below finds the country.
        settleUntil(() -> country.isShown() && country.getAdapter().getCount() > 1 && country.getSelectedItemPosition() >= 0 ? true : null);
        // indexOf maps a country code to its adapter position, so the selection does not depend on
        // the order of the list.
        country.setSelection(((VBilling.PairSpinnerAdapter) country.getAdapter()).indexOf("DE"));
        type(screen, R.id.etFirstName, "Erika");
        type(screen, R.id.etLastName, "Muster");
        type(screen, R.id.etStreet, "Hauptstr.");
        type(screen, R.id.etCity, "Berlin");
        type(screen, R.id.etPostalCode, "10115");
        screen.findViewById(R.id.btBilling).performClick();
        // The server's copy is read only after the save's toast appears.
        settleUntil(() -> "Saved.".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // Jackson's path() gives a missing node instead of null for absent keys, and asText() on
        // it gives "", so a missing address fails the assertion rather than throwing.
        assertEquals("Berlin", server.account(account).path("billing_address").path("city").asText());

        Account again = open();
        MaterialEditText city = again.findViewById(R.id.etCity);
        // Loading is asynchronous, so the city is awaited; the first name is read right after,
        // being filled in the same pass.
        settleUntil(() -> "Berlin".equals(city.getText().toString()) ? city : null);
        assertEquals("Erika", ((MaterialEditText) again.findViewById(R.id.etFirstName)).getText().toString());
        // The saved country is selected again: the address is read once the country list is there.
        Spinner againCountry = again.findViewById(R.id.spinnerCountry);
        assertEquals("DE", ((VBilling.PairSpinnerAdapter) againCountry.getAdapter()).getPair(againCountry.getSelectedItemPosition()).first);
    }

    /** A business's invalid VAT number is refused by the server with the invalid-tax text. */
    @Test
    public void invalidVatNumberRefused() throws Exception {
        Account screen = open();
        screen.findViewById(R.id.rlBilling).performClick();
        Spinner country = screen.findViewById(R.id.spinnerCountry);
        settleUntil(() -> country.isShown() && country.getAdapter().getCount() > 1 && country.getSelectedItemPosition() >= 0 ? true : null);
        country.setSelection(((VBilling.PairSpinnerAdapter) country.getAdapter()).indexOf("DE"));
        Spinner accountType = screen.findViewById(R.id.spinnerAccountType);
        // Picking the business type is what makes the tax number field appear, which the next wait
        // checks.
        accountType.setSelection(((VBilling.PairSpinnerAdapter) accountType.getAdapter()).indexOf("business"));
        settleUntil(() -> screen.findViewById(R.id.etTaxNumber).isShown() ? true : null);
        type(screen, R.id.etTaxNumber, "12");
        screen.findViewById(R.id.btBilling).performClick();
        // The expected text comes from the app's resources, so the check holds in whatever locale
        // they load.
        settleUntil(() -> dialogShows(screen.getString(R.string.kInvalidTaxNumber)));
        // isMissingNode is true only when the key is absent, so the refusal must leave no
        // tax_number at all, not even an empty one.
        assertTrue(server.account(account).path("billing_address").path("tax_number").isMissingNode());
    }

    /** A new e-mail is stored by the server; an invalid one stays local, a taken one gets the support dialog. */
    @Test
    public void emailChangedAndItsErrors() throws Exception {
        // The e-mail change is checked on the account registered last, not on the one from
        // register(); the first of these two accounts owns the address that will be taken.
        Registered.account(context, server, "taken@example.com");
        Registered.account(context, server, "account2@example.com");
        int me = server.accountIdOf("account2@example.com");
        Account screen = open();
        screen.findViewById(R.id.rlEmail).performClick();
        settleUntil(() -> screen.findViewById(R.id.btEmail).isShown() ? true : null);

        type(screen, R.id.etEmailChange, "not-an-address");
        screen.findViewById(R.id.btEmail).performClick();
        // The error text is found on the field right after the click, without any wait.
        assertNotNull(shown(screen.findViewById(R.id.etEmailChange), screen.getString(R.string.registration_error_8)));

        type(screen, R.id.etEmailChange, "taken@example.com");
        screen.findViewById(R.id.btEmail).performClick();
        // The taken address is answered by the server, so this needs a wait; the dialog is then
        // dismissed so it does not stay on top of the next one.
        settleUntil(() -> dialogShows(screen.getString(R.string.registration_error_29)));
        ShadowDialog.getLatestDialog().dismiss();

        type(screen, R.id.etEmailChange, "new@example.com");
        screen.findViewById(R.id.btEmail).performClick();
        settleUntil(() -> dialogShows(screen.getString(R.string.account_change_email_success)));
        assertEquals("new@example.com", server.account(me).path("email").asText());
    }

    /** The new password is the one the server now holds. */
    @Test
    public void passwordChanged() throws Exception {
        Account screen = open();
        screen.findViewById(R.id.rlPassword).performClick();
        settleUntil(() -> screen.findViewById(R.id.btPassword).isShown() ? true : null);
        type(screen, R.id.etPasswordChangeOld, "secret1");
        type(screen, R.id.etPasswordChangeNew, "secret2");
        // New password and confirmation are typed the same.
        type(screen, R.id.etPasswordChangeConfirm, "secret2");
        screen.findViewById(R.id.btPassword).performClick();
        String ok = screen.getString(R.string.account_change_password_success);
        settleUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // The server's account JSON keeps the password as plain text, so a direct string compare
        // shows the change arrived.
        assertEquals("secret2", server.account(account).path("password").asText());
    }

    /** A free number is verified with the code sent to it and added to the account. */
    @Test
    public void numberVerifiedAndAdded() throws Exception {
        Account screen = open();
        screen.findViewById(R.id.rlCli).performClick();
        // Local digits only; the stored prefix 49 in front of them gives the international number
        // the server is asked about below.
        type(screen, R.id.etNumberWithoutCountry, "1701234567");
        screen.findViewById(R.id.btCli).performClick();
        // Takes the latest dialog only once it is actually showing, not merely created.
        Dialog verify = settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
        verify.findViewById(R.id.btOk).performClick();
        // lastMessageTo yields null until the server has recorded a message to that number; the
        // message text is then used as the code.
        String code = settleUntil(() -> server.lastMessageTo("+491701234567"));
        // The app records the code it sent once the send task reports back, after the SMS left.
        settleUntil(() -> AppPreferences.getValidationNumberMap().values().stream().anyMatch(codes -> codes.contains(code)) ? true : null);
        // The code is typed one character per field, so it must have at least four characters or
        // substring throws.
        int[] digits = {R.id.etCliVerifyNumber1, R.id.etCliVerifyNumber2, R.id.etCliVerifyNumber3, R.id.etCliVerifyNumber4};
        for (int i = 0; i < 4; i++) {
            type(screen, digits[i], code.substring(i, i + 1));
        }
        screen.findViewById(R.id.btCliVerify).performClick();
        // Checked straight after the click, before any wait, so the code is accepted on the device
        // at once.
        assertEquals(View.GONE, screen.findViewById(R.id.tvVerifyError).getVisibility());
        // getCli holds the number without its prefix once it is stored.
        settleUntil(() -> "1701234567".equals(AppPreferences.getCli()) ? true : null);
        JsonNode phones = server.account(account).path("phone_numbers");
        // The number just added is expected as the last element of the account's phone_numbers
        // array.
        assertEquals("+491701234567", phones.get(phones.size() - 1).path("number").asText());
        assertTrue(phones.get(phones.size() - 1).path("validated").asBoolean());
    }

    /** With a stored payment method the auto top-up switch turns on at the server. */
    @Test
    public void autotopupSwitchedOn() throws Exception {
        // A stored payment method on the server is the precondition for the auto top-up row.
        server.addPaymentMethod(account, 7, "credit_card", "Visa **** 4242");
        Account screen = open();
        View textbox = screen.findViewById(R.id.rlAutotopup);
        // The row becomes visible only after the screen has loaded the account.
        settleUntil(() -> textbox.getVisibility() == View.VISIBLE ? true : null);
        // Off at the server before the click, so a later true can only come from it.
        assertFalse(server.account(account).path("autotopup").asBoolean());
        screen.findViewById(R.id.rlAutotopupTextbox).performClick();
        android.widget.Checkable toggle = screen.findViewById(R.id.sAutotopup);
        // The click goes to the text box row, not the switch; the switch shows checked once the
        // change is done.
        settleUntil(() -> toggle.isChecked() ? true : null);
        assertTrue(server.account(account).path("autotopup").asBoolean());
    }
}
