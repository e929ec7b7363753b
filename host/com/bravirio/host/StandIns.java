/*
 * The one place where a run starts the stand-ins under stubs/ and points the app's public settings
 * at them. Every stand-in listens on loopback; no address the app's code names is called.
 */
package com.bravirio.host;

import android.content.Intent;
import android.os.Bundle;

import com.bravirio.de.core.ServerConfig;
import com.bravirio.stubs.api.ApiServer;
import com.bravirio.stubs.beacon.BeaconServer;
import com.bravirio.stubs.contacts.ContactsProviderStub;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.Date;

import beaconserver.ChatEndpoints;
import pusherserver.PusherServer;

public final class StandIns {

    /** The help-desk stand-in the run started. */
    static BeaconServer helpDesk;

    private StandIns() {
    }

    /** The help desk's live chat, which a run can take down and bring up again. */
    static ChatEndpoints chat;

    /**
     * AppsFlyer's SDK (its servers can't be had here) loads Dalvik code at run time, which this JVM
     * can't run, so its worker threads fail on their first event; such a failure is printed and the
     * run goes on. Any other uncaught exception still goes to the handler the app installed.
     */
    public static void tolerateAppsFlyerWorkers() {
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().startsWith("com.appsflyer.")) {
                System.out.println("AppsFlyer worker failed (no Dalvik here): " + e);
            } else if (app != null) {
                app.uncaughtException(thread, e);
            }
        });
    }

    /**
     * The Facebook SDK asks Graph at https://graph.DOMAIN/: the domain "stand-in@host:port" sends it to
     * the API stand-in, which answers Graph's "me" (the part before the @ is a URL's user info, which no one reads).
     */
    public static void pointFacebookAt(String api) {
        FacebookSdk.setFacebookDomain("stand-in@" + api);
    }

    /**
     * What Facebook's login screen (FacebookActivity, which the SDK's LoginManager starts for a result) hands
     * back when that user signs in: the SDK's login result with the access token the API stand-in issues for the
     * user, granting the permissions asked; Graph's "me" then answers the e-mail, or none when it is null.
     */
    public static Intent facebookLogin(Intent login, String userId, String email) {
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken(ApiServer.current().facebookLogin(userId, email), request.getApplicationId(), userId,
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 60 * 86400000L), new Date(), null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        return new Intent().putExtras(result);
    }

    /** Starts them all; returns what was started, for the transcript. */
    static String start() throws Exception {
        tolerateAppsFlyerWorkers();
        // The phone's contacts and call log (stubs/contacts-provider).
        ContactsProviderStub.install();

        // The app's API, member pages, help pages and speed test (stubs/api-server); it also makes this JVM
        // trust its certificate.
        String api = ApiServer.start();
        ServerConfig.apiHost = api;
        ServerConfig.myHost = api;
        ServerConfig.speedTestHost = api;
        ServerConfig.helpHost = api;
        pointFacebookAt(api);
        // SIP runs through the in-process pjsua2 stand-in (stubs/pjsua2); it is told loopback, and
        // asks the API stand-in's SIP side about credentials and credit.
        System.setProperty("pjsua2.server", ApiServer.current().sipUrl());
        ServerConfig.ngnHost = "127.0.0.1";
        ServerConfig.sipTlsUri = "sip:" + ServerConfig.ngnHost + ";transport=tls";
        ServerConfig.sipUriFormat = "sip:%1$s@" + ServerConfig.ngnHost;

        // The help desk (stubs/beacon-server, holding the app's beacons) with its live chat on the
        // Pusher stand-in (stubs/pusher-server); the SDK takes its base URL from beacon.api.url
        // and the Pusher key, host, port and TLS (off: the stand-in speaks plain WebSocket) from
        // beacon.pusher.*.
        BeaconServer beacon = BeaconServer.start();
        helpDesk = beacon;
        PusherServer pusher = new PusherServer("host-key", "host-secret").startAndWait();
        chat = ChatEndpoints.install(beacon.httpServer(), pusher);
        System.setProperty("beacon.api.url", beacon.url());
        System.setProperty("beacon.pusher.key", pusher.getKey());
        System.setProperty("beacon.pusher.host", "127.0.0.1");
        System.setProperty("beacon.pusher.port", String.valueOf(pusher.getPort()));
        System.setProperty("beacon.pusher.tls", "false");

        return "stand-ins: api " + api + ", help desk " + beacon.url() + ", pusher 127.0.0.1:"
                + pusher.getPort() + ", contacts provider";
    }
}
