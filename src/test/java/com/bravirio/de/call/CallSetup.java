package com.bravirio.de.call;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.api.request.GetSipCredentialsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.gui.tasks.LoadDialCodesTask;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.services.SipService;
import com.bravirio.de.tasks2.RegisterTask;
import com.bravirio.de.tasks2.SipCredentialsTask;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.stubs.api.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The calling tests' start: the API stand-in with the pjsua2 stand-in asking its SIP side, an
 * account registered through the app's own tasks (RegisterTask, SipCredentialsTask), and the
 * SIP service the call screen binds.
 */
final class CallSetup {

    static final String OWN_NUMBER = "+4915112345678";

    final Application app = RuntimeEnvironment.getApplication();
    final ApiServer server;
    ServiceController<SipService> service;

    CallSetup() throws Exception {
        ApiServer.start();
        server = ApiServer.current();
        ServerConfig.apiHost = server.hostPort();
        ServerConfig.myHost = server.hostPort();
        System.setProperty("pjsua2.server", server.sipUrl());
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        CertificateStore.saveCertificates(certs.parseResponse(new RequestSender().sendRequest(app, certs, false)), app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fresh event bus, as in a new process: screens other tests left open must not hear this one's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Mixpanel's crash handler ends the JVM on an uncaught exception in any thread; here it is printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.err.println("Uncaught in " + t.getName());
            e.printStackTrace();
        });
    }

    /** Registers OWN_NUMBER as the user would, and fetches its SIP credentials; returns the account id. */
    int register() throws Exception {
        CreateAccountBuilder account = new CreateAccountBuilder();
        account.email = "caller@example.com";
        account.password = "secret1";
        account.device = "callservice.app.android.voip/test";
        account.language = "en";
        account.phoneNumber = OWN_NUMBER;
        AppPreferences.setCustomerId(app, -1);
        new RegisterTask(null, account, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> AppPreferences.getCustomerId() > 0 ? true : null);
        AppPreferences.setCountry2LetterCode(app, "DE");
        AppPreferences.setCurrency(app, "EUR");
        AppPreferences.setCliPrefix(app, "49");
        AppPreferences.setCli(app, "15112345678");
        AppPreferences.setRegistered(app, true);
        new LoadDialCodesTask(app, null, "DEU").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> AppPreferences.getTrunkCodes());
        AppPreferences.setSipUser(app, "");
        AppPreferences.setSipPassword(app, null);
        GetSipCredentialsRequest sip = new GetSipCredentialsRequest(app);
        sip.number = OWN_NUMBER;
        new SipCredentialsTask(app, null, sip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> AppPreferences.getSipUser() != null && !AppPreferences.getSipUser().isEmpty()
                && AppPreferences.getSipPassword() != null ? true : null);
        return AppPreferences.getCustomerId();
    }

    /** Starts the SIP service as the app's start does, so screens that bind it reach it. */
    SipService startSipService() {
        service = Robolectric.buildService(SipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SipService.class), service.get().onBind(null));
        return service.get();
    }

    /** The call screen a CallHelper asked for, created and resumed (it binds the service). */
    ActivityController<CallScreen> open(Intent started) {
        if (service == null) {
            startSipService();
        }
        return Robolectric.buildActivity(CallScreen.class, started).setup();
    }

    static Intent callScreen(String number) {
        return new Intent(RuntimeEnvironment.getApplication(), CallScreen.class)
                .putExtra(IntentExtra.EXTRA_NUMBER_OUTGOING_CALL.toString(), number);
    }

    void stop() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
        System.clearProperty("pjsua2.server");
    }
}
