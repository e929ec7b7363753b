package com.bravirio.de.m.settings;

/**
 * The per-request flag read through {@link SettingsSource#isActive()}: TRUE means the transport
 * checks the server certificate against the pins kept by CertificateStore. Only the request that
 * fetches the pins (GET /certs) answers FALSE, and it does so without asking here.
 */
public final class Flags {

    private Flags() {
    }

    public static Boolean toTrue(SettingsSource request) {
        return Boolean.TRUE;
    }

    public static Boolean isRequestNecessary(SettingsSource request) {
        return Boolean.TRUE;
    }
}
