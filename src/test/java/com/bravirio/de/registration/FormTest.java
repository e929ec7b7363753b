package com.bravirio.de.registration;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.gui.dialogs.VerifyNumberDialog;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The registration form against the API stand-in: its start, the user's steps and the looper. */
public abstract class FormTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected ApiServer server;
    protected ActivityController<RegistrationNew> form;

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
        // The form keeps its state in static fields until it is destroyed.
        if (form != null) {
            form.pause().stop().destroy();
        }
        server.stop();
    }

    /** Confirms the number in VerifyNumberDialog and types the code the stand-in sent to it. */
    protected void verifyBySms(RegistrationNew reg, String number) throws Exception {
        Dialog verify = settleUntil(() -> ShadowDialog.getLatestDialog() instanceof VerifyNumberDialog ? ShadowDialog.getLatestDialog() : null);
        verify.findViewById(R.id.btOk).performClick();
        String code = settleUntil(() -> server.lastMessageTo(number));
        // The app records the code it sent once the send task reports back, after the SMS left.
        settleUntil(() -> AppPreferences.getValidationNumberMap().values().stream().anyMatch(codes -> codes.contains(code)) ? true : null);
        settleUntil(() -> reg.findViewById(R.id.etVerifyNumber1).isShown() ? reg : null);
        int[] digits = {R.id.etVerifyNumber1, R.id.etVerifyNumber2, R.id.etVerifyNumber3, R.id.etVerifyNumber4};
        for (int i = 0; i < 4; i++) {
            ((EditText) reg.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
        reg.findViewById(R.id.btVerifyOK).performClick();
    }

    /** Opens the form with the permissions granted and the number typed after Germany's code. */
    protected RegistrationNew openForm(String number) throws Exception {
        return openForm(number, "DE");
    }

    /** Opens the form with the permissions granted and the number typed after that country's code. */
    protected RegistrationNew openForm(String number, String country) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        form = Robolectric.buildActivity(RegistrationNew.class).setup();
        RegistrationNew reg = form.get();
        MaterialEditText field = settleUntil(() -> {
            MaterialEditText f = reg.findViewById(R.id.etNumberWithoutCountry);
            Spinner countries = reg.findViewById(R.id.sCountryCode);
            return f != null && f.isShown() && countries.getCount() > 0 ? f : null;
        });
        choose(reg, country);
        field.setText(number);
        return reg;
    }

    /** Picks the country with that ISO code in the form's country list, as a user does. */
    protected static void choose(RegistrationNew reg, String iso) {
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
}
