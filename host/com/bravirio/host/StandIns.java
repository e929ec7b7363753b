/*
 * The one place where a run starts the stand-ins under stubs/ and points the app's public settings
 * at them. Every stand-in listens on loopback; no address the app's code names is called.
 */
package com.bravirio.host;

import com.bravirio.de.core.ServerConfig;
import com.bravirio.stubs.api.ApiServer;
import com.bravirio.stubs.beacon.BeaconServer;
import com.bravirio.stubs.contacts.ContactsProviderStub;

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
