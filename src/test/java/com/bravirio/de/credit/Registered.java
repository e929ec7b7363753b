package com.bravirio.de.credit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.gui.tasks.LogoutManager;
import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.tasks2.RegisterTask;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.stubs.api.ApiServer;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Test set-up: the API stand-in started and an account made in it through the app's own RegisterTask. */
public final class Registered {

    private Registered() {
    }

    /** Starts the stand-in, points the app at it and fetches its pins; returns the server. */
    public static ApiServer server(Context context) throws Exception {
        // A new process: the app's process-wide catalogs and sync state start empty, as after a
        // fresh start (a test's background tasks may have been cut off in the middle).
        LogoutManager.getInstance().state = LogoutManager.State.FINISH;
        PaymentCatalog.getInstance().setOptionsLoading(false);
        PaymentCatalog.getInstance().setOptionsLoaded(false);
        PaymentCatalog.getInstance().setPurchasesLoaded(false);
        PaymentCatalog.getInstance().setPurchasesLoading(false);
        RatesCatalog.getInstance().setRatesLoaded(false);
        RatesCatalog.getInstance().setRatesLoading(false);
        ApiServer.start();
        ApiServer server = ApiServer.current();
        ServerConfig.apiHost = server.hostPort();
        ServerConfig.myHost = server.hostPort();
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        CertificateStore.saveCertificates(certs.parseResponse(new RequestSender().sendRequest(context, certs, false)), context);
        return server;
    }

    /** Registers a German number with the e-mail and returns the account id the stand-in gave. */
    public static int account(Context context, ApiServer server, String email) throws Exception {
        CreateAccountBuilder create = new CreateAccountBuilder();
        create.email = email;
        create.password = "secret1";
        create.device = "test";
        create.language = "en";
        create.phoneNumber = "4930" + Math.abs(email.hashCode() % 10000000);
        new RegisterTask(null, create, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> server.accountIdOf(email));
        settleUntil(() -> server.accountIdOf(email).equals(AppPreferences.getCustomerId()) ? true : null);
        AppPreferences.setRegistered(context, true);
        return server.accountIdOf(email);
    }

    /** The shown text view under root whose text is the given one, or null. */
    public static TextView shown(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the latest dialog, if it shows that text, or null. */
    public static TextView dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shown(dialog.getWindow().getDecorView(), text);
    }

    /** Lets the app's background tasks finish and deliver their results, so none lands in the next test. */
    public static void quiet() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        settleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks work, until the probe answers. */
    public static <T> T settleUntil(Callable<T> probe) throws Exception {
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
