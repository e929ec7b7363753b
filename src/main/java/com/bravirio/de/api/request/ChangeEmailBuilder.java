/*
 * Builds a PUT that sets a new email address for the stored customer, with the address carried in
 * the path rather than in a body. The constructor reads the customer id and auth token from
 * default shared preferences and takes the new address. build checks both and fills the path that
 * getEmail returns. getAccountId returns null and getToken returns the token.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.net.URLEncoder;

public class ChangeEmailBuilder implements SettingsSource {
    public String authToken, newEmail;
    private String customerId, path;

    public ChangeEmailBuilder(Context ctx, String newEmail) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing CUSTOMER_ID gives the string "-1", not null.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);
        this.newEmail = newEmail;
    }

    public void build() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("ChangeLanguageBuilder - id can not be null");
        if (Helpers.isEmpty(newEmail))
            throw new NullPointerException("ChangeLanguageBuilder - newPassword can not be null");

        String newEmailAddress = URLEncoder.encode(newEmail, "UTF-8");
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getPutChangeEmailAddress with id == null");
        }
        if (Helpers.isEmpty(newEmailAddress)) {
            throw new Exception("getPutChangeEmailAddress with newEmailAddress == null");
        }
        path = "/account/%id/email/%email";
        // For customer 42 the result is /account/42/email/jo%40x.de.
        path = path.replace("%id", customerId).replace("%email", newEmailAddress);
    }

    // ======================================================================================== //

    @Override
    public String getPhone() {
        return HttpMethod.PUT.toString();
    }

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getToken() {
        return authToken;
    }

    @Override
    public String getEmail() {
        return path;
    }
}
