package com.bravirio.de.core;

public final class ServerConfig2 {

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
        // Reads ServerConfig before the server type is set; the value is not used.
        String apiHost = ServerConfig.apiHost;
        ACTIVE_ENVIRONMENT = ServerType.LIVE;
    }
}
