package com.bravirio.de.credit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.bravirio.de.core.ServerConfig;

/**
 * Builds the URL strings of the server-hosted credit pages and the
 * login parameters that go with them.
 */
public class CreditUrls {

    /**
     * The FAQ page on the help site, which the More tab and the link bravirio://help open.
     */
    public static String getTollFreeFaqs() {
        return getScheme() + ServerConfig.helpHost + "/app/android/faqs-voip";
    }

    /**
     * Looks up the user's email and password from
     * {@link PreferenceManager#getDefaultSharedPreferences(android.content.Context)}
     * and returns them as a {@code _username=...&_password=...} parameter string.
     */
    public static String buildLoginParams(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String password = prefs.getString("PASSWORD", "");
        String mUsername = prefs.getString("EMAIL", "");
        String login_params = "_username=" + encodeParam(mUsername) + "&_password=" + encodeParam(password);
        return login_params;
    }

    /**
     * Percent-encodes as UTF-8 so a '&' or '=' inside a value cannot start a new parameter; "a
     * b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run; wrapping it
            // keeps the checked exception out of callers.
            throw new IllegalStateException(e);
        }
    }

    public static String getScheme() {
        // Every environment uses the same scheme.
        return "https://";
    }

    public static String getAddCreditUrl() {
        return getScheme() + ServerConfig.myHost + "/app/android/add-credit";
    }

    public static String getAddCreditUrlForProduct(String preselectProduct) {
        if (Helpers.isNotEmpty(preselectProduct)) {
            return getScheme() + ServerConfig.myHost + "/app/android/add-credit?preselect_product=" + encodeParam(preselectProduct);
        }
        // When the check fails, callers get null, not the plain add-credit URL.
        return null;
    }
}
