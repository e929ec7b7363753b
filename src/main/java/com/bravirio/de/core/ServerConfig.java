package com.bravirio.de.core;

import app.text.TextHelpers;

public class ServerConfig {
    public static String apiHost = "api.callservice.example";
    public static String myHost = "my.callservice.example";
    public static String ngnHost = "ngn.callservice.example";
    /** The help web site with the FAQ pages (More tab FAQ row, link bravirio://help). */
    public static String helpHost = "help.voicecalls.example";
    /** The speed-test server (host or host:port) that SpeedTestTask pings and loads from. */
    public static String speedTestHost = "speedtest-server.example";
    /**
     * Both SIP strings are built once from ngnHost when the class loads. Reassigning ngnHost later
     * does not change them.
     */
    public static String sipTlsUri = TextHelpers.appendTwoAndGet(TextHelpers.builderOf("sip:"), ngnHost, ";transport=tls");
    /**
     * %1$s takes the user part: String.format(sipUriFormat, "123") gives "sip:123@" followed by
     * ngnHost.
     */
    public static String sipUriFormat = TextHelpers.builderOf("sip:%1$s@").append(ngnHost).toString();

    public static enum ServerType {
        LIVE,
        DEBUG_LIVE,
        DEBUG_INTERFACE_3,
        DEBUG_INTERFACE_4
    }

    /**
     * Public and non-final, so any code can replace the LIVE value set when the class loads.
     */
    public static ServerType ACTIVE_ENVIRONMENT;

    static {
        ACTIVE_ENVIRONMENT = ServerType.LIVE;
    }
}
