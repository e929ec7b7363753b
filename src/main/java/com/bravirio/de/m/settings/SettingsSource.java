package com.bravirio.de.m.settings;

/**
 * What every API request hands to {@link com.bravirio.de.network.RequestSender}: getPhone is the
 * HTTP method name, getEmail the path (with query) after the API host, getAccountId the JSON body
 * or null, getToken the auth token or null, and isActive whether the server certificate must
 * match the stored pins.
 */
public interface SettingsSource {

    String getPhone();

    String getEmail();

    String getAccountId();

    String getToken();

    Boolean isActive();
}
