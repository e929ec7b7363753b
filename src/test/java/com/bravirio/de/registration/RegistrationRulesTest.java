/*
 * Rules of the registration form that block or reject input, each checked against FormTest's API
 * server: limits on SMS codes, country codes that get no SMS, errors on the login fields, a failed
 * countries request, and the newsletter check mark. Where a rule depends on stored counts,
 * preferences are filled before the form opens. The server's record of messages shows whether an
 * SMS went out. errorOf reads field errors from the second child of each MaterialEditText.
 */
package com.bravirio.de.registration;

import static com.bravirio.de.credit.Registered.dialogShows;
import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.VerifyNumberDialog;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the registration form keeps: SMS-code limits, blocked country codes, field errors, a failed countries request, the newsletter box. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest extends FormTest {

    /** After three codes a number gets no further SMS; the 15th wrong code clears the codes sent. */
    @Test
    public void smsCodeLimits() throws Exception {
        // Three stored codes for the number reach the limit, so the next request sends nothing.
        for (String code : new String[] {"1111", "2222", "3333"}) {
            AppPreferences.addValidationNumber(context, "4915177777777", code);
        }
        // With 14 wrong checks already counted, the one wrong entry below is the 15th.
        AppPreferences.setValidationCheckCount(context, 14);
        RegistrationNew reg = openForm("15177777777");
        reg.findViewById(R.id.btNumberOK).performClick();
        // The digit fields appear without the confirm dialog, and the server holds no message for
        // the number.
        settleUntil(() -> reg.findViewById(R.id.etVerifyNumber1).isShown() ? reg : null);
        assertFalse(ShadowDialog.getLatestDialog() instanceof VerifyNumberDialog);
        assertNull(server.lastMessageTo("4915177777777"));

        int[] digits = {R.id.etVerifyNumber1, R.id.etVerifyNumber2, R.id.etVerifyNumber3, R.id.etVerifyNumber4};
        // 9999 matches none of the stored codes.
        for (int id : digits) {
            ((EditText) reg.findViewById(id)).setText("9");
        }
        reg.findViewById(R.id.btVerifyOK).performClick();
        assertEquals(reg.getString(R.string.validation_code_error), ((TextView) reg.findViewById(R.id.tvVerifyError)).getText().toString());
        // The 15th wrong check empties the stored codes and resets the counter to 0; both are
        // checked right after the click, with no wait.
        assertTrue(AppPreferences.getValidationNumberMap().isEmpty());
        assertEquals(0, AppPreferences.getValidationCheckCount());
    }

    /** New numbers with the country codes 47, 57 and 60 get a notice instead of an SMS. */
    @Test
    public void blockedCountryCodeGetsNoSms() throws Exception {
        // Norway's country code is 47, and the number is typed after it, so the SMS would go to
        // 4741234567.
        RegistrationNew reg = openForm("41234567", "NO");
        reg.findViewById(R.id.btNumberOK).performClick();
        // The notice is an ErrorDialog, and no SMS reached the server.
        Dialog notice = settleUntil(() -> ShadowDialog.getLatestDialog());
        assertTrue(notice instanceof ErrorDialog);
        assertNull(server.lastMessageTo("4741234567"));
    }

    /** The countries request fails: the form shows the error and its buttons stay usable. */
    @Test
    public void failedCountriesRequestShowsError() throws Exception {
        // The server is stopped before the form opens, so the form's countries request fails.
        server.stop();
        // openForm is not used because it waits for a filled country list, which never comes here;
        // the permissions are granted the same way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        form = Robolectric.buildActivity(RegistrationNew.class).setup();
        RegistrationNew reg = form.get();
        settleUntil(() -> dialogShows(reg.getString(R.string.registration_error_13)));
        // The number button stays enabled after the error.
        assertTrue(reg.findViewById(R.id.btNumberOK).isEnabled());
    }

    /** A wrong password marks both fields; an empty e-mail field says so. */
    @Test
    public void loginFieldErrors() throws Exception {
        server.addAccount("erik@example.org", "secret90", "+4915188888888");
        RegistrationNew reg = openForm("15188888888");
        reg.findViewById(R.id.btNumberOK).performClick();
        settleUntil(() -> reg.findViewById(R.id.etPassword).isShown() ? reg : null);
        MaterialEditText email = reg.findViewById(R.id.etEmail);
        MaterialEditText password = reg.findViewById(R.id.etPassword);
        email.setText("erik@example.org");
        // The account exists, but this password does not match it.
        password.setText("wrong");
        reg.findViewById(R.id.btDataOK).performClick();
        String wrong = reg.getString(R.string.registration_error_31);
        // The test waits for the password field's error because it comes from the server's answer;
        // the e-mail field then shows the same text.
        settleUntil(() -> wrong.equals(errorOf(password)) ? reg : null);
        assertEquals(wrong, errorOf(email));
        assertFalse(AppPreferences.isRegistered());

        email.setText("");
        // Asserted straight after the click, so the check for an empty e-mail runs on the click
        // itself.
        reg.findViewById(R.id.btDataOK).performClick();
        assertEquals(reg.getString(R.string.registration_error_15), errorOf(email));
    }

    /** The newsletter box shows the "on" check mark when it is checked, the "off" one when it is not. */
    @Test
    public void newsletterCheckMarkFollowsTheBox() throws Exception {
        // No account is added; only the check box is tested.
        CheckedTextView newsletter = openForm("15188888888").findViewById(R.id.ctSubscribeNewsletter);
        newsletter.performClick();
        assertTrue(newsletter.isChecked());
        // After each click toggles the box, the check mark is compared by the drawable resource it
        // was created from.
        assertEquals(R.drawable.checkmark_clickable, shadowOf(newsletter.getCheckMarkDrawable()).getCreatedFromResId());
        newsletter.performClick();
        assertFalse(newsletter.isChecked());
        assertEquals(R.drawable.checkmark_off_clickable, shadowOf(newsletter.getCheckMarkDrawable()).getCreatedFromResId());
    }

    /**
     * Assumes child 1 of the field is the TextView holding its error text; any other layout throws
     * a ClassCastException.
     */
    private static String errorOf(MaterialEditText field) {
        return ((TextView) ((ViewGroup) field).getChildAt(1)).getText().toString();
    }
}
