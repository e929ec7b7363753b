package com.melvinia.beacon.network.config;

/**
 * Where the help-desk server is: the system property beacon.api.url, else the default host.
 */
public final class ApiConfig {
    public static final String BASE_URL_PROPERTY = "beacon.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.beacon.example/";

    private ApiConfig() {
    }

    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
