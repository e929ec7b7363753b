package com.bravirio.de.gui.fragments;

import static com.bravirio.de.credit.Registered.dialogShows;
import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.registration.FormTest;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.host.GraphConnection;
import com.bravirio.host.StandIns;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Facebook login the app starts is answered as a run's facebook step answers it
 * (StandIns.facebookLogin) and the API stand-in answers the Graph "me" the app then sends; from there
 * the app's own code registers with that Facebook user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GraphConnection.class)
public class FacebookLoginTest extends FormTest {

    @Test
    public void registerWithFacebook() throws Exception {
        StandIns.pointFacebookAt(server.hostPort());
        RegistrationNew reg = openForm("15144444444");
        ShadowActivity.IntentForResult login = facebookLoginFrom(reg, "15144444444", "fay@example.org");
        shadowOf(reg).receiveResult(login.intent, Activity.RESULT_OK, StandIns.facebookLogin(login.intent, "100001", "fay@example.org"));
        settleUntil(() -> reg.isFinishing() ? reg : null);
        assertTrue(AppPreferences.isRegistered());
        assertEquals("100001", server.account(server.accountIdOf("fay@example.org")).get("facebook").asText());
        assertEquals(10, shadowOf(reg).getResultCode());
    }

    /** When Graph's "me" fails after the login, the error shows and the form's buttons work again. */
    @Test
    public void failedGraphMeLeavesTheFormUsable() throws Exception {
        StandIns.pointFacebookAt(server.hostPort());
        RegistrationNew reg = openForm("15144444445");
        ShadowActivity.IntentForResult login = facebookLoginFrom(reg, "15144444445", "gus@example.org");
        // Graph can't be reached once the user has signed in (nothing listens on port 1).
        StandIns.pointFacebookAt("127.0.0.1:1");
        shadowOf(reg).receiveResult(login.intent, Activity.RESULT_OK, StandIns.facebookLogin(login.intent, "100002", "gus@example.org"));
        settleUntil(() -> dialogShows(reg.getString(R.string.registration_error_30)));
        assertTrue(reg.findViewById(R.id.btFacebookOK).isEnabled());
        assertTrue(reg.findViewById(R.id.btDataOK).isEnabled());
    }

    /** Verifies the number, types the e-mail and taps the Facebook button: the Facebook login the form starts. */
    private ShadowActivity.IntentForResult facebookLoginFrom(RegistrationNew reg, String number, String email) throws Exception {
        reg.findViewById(R.id.btNumberOK).performClick();
        verifyBySms(reg, "49" + number);
        settleUntil(() -> reg.findViewById(R.id.btFacebookOK).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText(email);
        reg.findViewById(R.id.btFacebookOK).performClick();
        return settleUntil(() -> {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                if (FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                    return started;
                }
            }
            return null;
        });
    }
}
