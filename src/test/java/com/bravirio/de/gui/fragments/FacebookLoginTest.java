package com.bravirio.de.gui.fragments;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.gui.fragments.views.RegistrationFormView.RegistrationState;
import com.bravirio.de.gui.fragments.views.RegistrationFormView.RegistrationState.ValidationState;
import com.bravirio.de.registration.FormTest;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

/**
 * Job 3: Facebook. The SDK can't sign in here (no network), so the user id and token it would
 * hand over are given to FacebookLoginCallback; from there the app's own code registers with them.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends FormTest {

    @Test
    public void registerWithFacebook() throws Exception {
        RegistrationNew reg = openForm("15144444444");
        reg.findViewById(R.id.btNumberOK).performClick();
        verifyBySms(reg, "4915144444444");
        settleUntil(() -> reg.findViewById(R.id.btFacebookOK).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText("fay@example.org");
        reg.findViewById(R.id.btFacebookOK).performClick();
        RegistrationFragment fragment = (RegistrationFragment) reg.getSupportFragmentManager().getFragments().get(0);
        settleUntil(() -> RegistrationState.emailState == ValidationState.VALIDATED_VALID_NOT_USED ? reg : null);

        AccessToken token = new AccessToken("fb-token-1", "YOUR_FACEBOOK_APP_ID", "fb-user-1", Collections.singleton("public_profile"),
                null, null, AccessTokenSource.TEST_USER, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        RegistrationFragment.RegistrationListener listener = fragment.new RegistrationListener() {
            @Override public void onCancel() { }
            @Override public void onError(FacebookException e) { }
            @Override public void onSuccess(Object result) { }
        };
        new FacebookLoginCallback(listener, new LoginResult(token, Collections.singleton("public_profile"), Collections.emptySet()))
                .onCompleted(new JSONObject().put("id", "fb-user-1"), null);
        settleUntil(() -> reg.isFinishing() ? reg : null);
        assertTrue(AppPreferences.isRegistered());
        assertNotNull(server.accountIdOf("fay@example.org"));
        assertEquals(10, shadowOf(reg).getResultCode());
    }
}
