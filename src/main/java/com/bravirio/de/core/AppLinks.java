/*
 * Supplies two link strings: one joins a fixed package-style prefix, a slash and
 * AppPreferences.appClientId, the other returns a fixed website address.
 */
package com.bravirio.de.core;

import app.text.TextHelpers;
import com.bravirio.de.credit.CreditUrls;

public class AppLinks extends CreditUrls {
    public static String getAppPackageUrl() {
        return TextHelpers.builderOfPair("callservice.app.android.voip", "/").append(AppPreferences.appClientId).toString();
    }

    public static String getWebsiteUrl() {
        CreditUrls.getScheme();
        return "https://www.callweb.example";
    }
}
