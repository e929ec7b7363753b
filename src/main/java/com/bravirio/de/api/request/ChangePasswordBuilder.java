/*
 * Builds a PUT that sets a new password for the stored customer, sending it in a JSON body. The
 * constructor reads the customer id and auth token from default shared preferences and keeps the
 * new password. build checks both, then fills the path for getEmail and the body for getAccountId;
 * both stay null until it runs.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class ChangePasswordBuilder implements SettingsSource {

    public String authToken, newPassword;
    private String customerId, path, body;

    public ChangePasswordBuilder(Context ctx, String newPassword) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing CUSTOMER_ID gives the string "-1", not null.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);
        this.newPassword = newPassword;
    }

    public void build() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("ChangeLanguageBuilder - id can not be null");
        if (Helpers.isEmpty(newPassword))
            throw new NullPointerException("ChangeLanguageBuilder - newPassword can not be null");

        String newPw = newPassword;
        String id = customerId;
        if (Helpers.isEmpty(id)) {
            throw new Exception("getPutChangePassword with id == null");
        }

        path = "/account/%id/password";
        // For customer 42 the path is /account/42/password.
        path = path.replace("%id", id);

        // The body holds one key, password, with the new value as given, so the password travels
        // in the body and never in the path.
        JSONObject o = new JSONObject();
        o.put("password", newPw);
        body = o.toString();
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
        return body;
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
