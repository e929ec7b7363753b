/*
 * The one place where a run starts the stand-ins under stubs/ and points the app's public settings
 * at them. A stand-in server is started by reflection when its class is on the class path: its
 * static start() listens on loopback and returns the "host:port" it listens on. No address the
 * app's code names is called: every host setting goes to loopback.
 */
package com.bravirio.host;

import com.bravirio.de.core.ServerConfig;
import com.bravirio.stubs.contacts.ContactsProviderStub;

import java.lang.reflect.Method;

final class StandIns {

    /** stubs/api-server: the app's REST API, the member web pages and the speed test. */
    static final String API_SERVER = "com.bravirio.stubs.api.ApiServer";
    /** stubs/beacon-server: the help-desk SDK's server. */
    static final String BEACON_SERVER = "com.bravirio.stubs.beacon.BeaconServer";

    private StandIns() {
    }

    /** Returns what was started, for the transcript. */
    static String start() throws Exception {
        ContactsProviderStub.install();

        String api = startServer(API_SERVER);
        if (api != null) {
            ServerConfig.apiHost = api;
            ServerConfig.myHost = api;
        } else {
            ServerConfig.apiHost = "127.0.0.1:9";
            ServerConfig.myHost = "127.0.0.1:9";
        }
        // SIP runs through the in-process pjsua2 stand-in; it is told loopback.
        ServerConfig.ngnHost = "127.0.0.1";
        ServerConfig.sipTlsUri = "sip:" + ServerConfig.ngnHost + ";transport=tls";
        ServerConfig.sipUriFormat = "sip:%1$s@" + ServerConfig.ngnHost;

        // The help-desk SDK's base URL is pointed at this address once the SDK has that setting.
        String beacon = startServer(BEACON_SERVER);
        return "stand-ins: api " + (api == null ? "(none, discard port)" : api)
                + ", help desk " + (beacon == null ? "(none)" : beacon) + ", contacts provider";
    }

    /** Starts the stand-in if its class exists; returns its "host:port", or null. */
    private static String startServer(String className) throws Exception {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        Method start = cls.getMethod("start");
        return String.valueOf(start.invoke(null));
    }
}
