/*
 * Drives StartActivity in Robolectric and checks which activity it launches next. A new user goes
 * to the intro and a registered user goes to Main. The intro's register-free path with a country
 * chosen leads to Main. A view intent for the credit URI opens Main on its credit page. Each test
 * sets AppPreferences and ServerConfig before StartActivity is built, because the choice is
 * already made once setup() returns. The register-free test also hands the intro's result back to
 * StartActivity by hand.
 */
package com.bravirio.de;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;

import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.gui.dialogs.LocationChooserDialog;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.stubs.api.ApiServer;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads and removes the next intent the activity started, through its shadow, so the second
     * call in the register-free test gets the Main intent rather than the intro again; a null here
     * means nothing was started, and getComponent() would then throw.
     */
    private Intent started(StartActivity start) {
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void newUserStartOpensIntro() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), started(start).getComponent().getClassName());
    }

    @Test
    public void registeredUserStartOpensMain() {
        // Set before the build, since this flag alone separates this case from the intro case
        // above.
        AppPreferences.setRegistered(context, true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(Main.class.getName(), started(start).getComponent().getClassName());
    }

    /** "use without registering", a country chosen from the list the API sends, then Main. */
    @Test
    public void withoutRegisteringWithACountryOpensMain() throws Exception {
        ApiServer.start();
        ApiServer server = ApiServer.current();
        try {
            // Both hosts point at the local server before any request is made, so certificates and
            // the country list come from it.
            ServerConfig.apiHost = server.hostPort();
            ServerConfig.myHost = server.hostPort();
            // The certificates are fetched with the app's own RequestSender and saved in
            // CertificateStore before the start chain runs; buildPath() comes first so the request
            // has its path.
            GetCertsRequest certs = new GetCertsRequest();
            certs.buildPath();
            CertificateStore.saveCertificates(certs.parseResponse(new RequestSender().sendRequest(context, certs, false)), context);

            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            Intent introIntent = started(start);
            // The intro is built from the very intent StartActivity started, which is also the
            // intent its result is later matched against.
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
            intro.findViewById(R.id.btIntroWithoutRegistration).performClick();
            // settleUntil is given a lambda that yields null until a latest dialog exists, and it
            // returns that dialog.
            Dialog chooser = settleUntil(() -> ShadowDialog.getLatestDialog());
            assertTrue(chooser instanceof LocationChooserDialog);
            chooser.findViewById(R.id.btOk).performClick();
            // Waiting for the intro to finish makes sure its result code and the skip-registration
            // flag are set before they are read.
            settleUntil(() -> intro.isFinishing() ? intro : null);

            assertTrue(AppPreferences.isSkipRegistration());
            // Robolectric does not pass results between activities, so the intro's result code is
            // delivered to StartActivity's onActivityResult by hand, with the same intent, which
            // leads it to start Main.
            shadowOf(start).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
            assertEquals(Main.class.getName(), started(start).getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** The link bravirio://credit goes through the start to Main's credit tab. */
    @Test
    public void creditLinkOpensMainOnTheCreditTab() throws Exception {
        AppPreferences.setRegistered(context, true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bravirio://credit"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        Intent toMain = started(start);
        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        // The test only passes once Main's pager reports index 3, the page the credit URI is
        // expected to select.
        settleUntil(() -> main.viewPager.getCurrentItem() == 3 ? main : null);
    }
}
