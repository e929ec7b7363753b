package com.bravirio.de.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;

import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.model.Country;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.host.StandIns;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startApi() throws Exception {
        StandIns.tolerateAppsFlyerWorkers();
        ApiServer.start();
        server = ApiServer.current();
        ServerConfig.apiHost = server.hostPort();
        ServerConfig.myHost = server.hostPort();
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        CertificateStore.saveCertificates(certs.parseResponse(new RequestSender().sendRequest(context, certs, false)), context);
    }

    @After
    public void stopApi() {
        server.stop();
    }

    /** Job 2: log in with e-mail and password for a number already in use. */
    @Test
    public void logInWithEmailAndPassword() throws Exception {
        server.addAccount("anna@example.org", "secret12", "+4915112345678");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        RegistrationNew reg = Robolectric.buildActivity(RegistrationNew.class).setup().get();
        MaterialEditText number = settleUntil(() -> {
            MaterialEditText field = reg.findViewById(R.id.etNumberWithoutCountry);
            return field != null && field.isShown() ? field : null;
        });
        choose(reg, "DE");
        number.setText("15112345678");
        reg.findViewById(R.id.btNumberOK).performClick();
        settleUntil(() -> reg.findViewById(R.id.etPassword).isShown() ? reg : null);
        ((MaterialEditText) reg.findViewById(R.id.etEmail)).setText("anna@example.org");
        ((MaterialEditText) reg.findViewById(R.id.etPassword)).setText("secret12");
        reg.findViewById(R.id.btDataOK).performClick();
        settleUntil(() -> reg.isFinishing() ? reg : null);
        assertTrue(AppPreferences.isRegistered());
    }

    /** Picks the country with that ISO code in the form's country list, as a user does. */
    static void choose(RegistrationNew reg, String iso) {
        Spinner countries = reg.findViewById(R.id.sCountryCode);
        for (int i = 0; i < countries.getCount(); i++) {
            if (iso.equals(((Country) countries.getItemAtPosition(i)).isoCode)) {
                countries.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no country " + iso);
    }

    /** Runs the main looper while the app's background tasks work, until the probe answers. */
    static <T> T settleUntil(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
