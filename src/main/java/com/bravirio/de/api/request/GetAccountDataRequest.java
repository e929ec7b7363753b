/*
 * Builds and decodes the authenticated GET for a customer's account data. Construction loads the
 * customer id and auth token from default shared preferences. buildPath must run before getEmail,
 * which otherwise returns null. parseResponse maps the body onto GetAccountData with a default
 * ObjectMapper.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class GetAccountDataRequest implements SettingsSource {
    /**
     * With Jackson defaults, an unknown key fails the read unless GetAccountData itself is
     * annotated to ignore it.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    public String customerId;
    public String authToken;

    public GetAccountDataRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        customerId = String.valueOf(pref.getInt("CUSTOMER_ID", -1));
        authToken = pref.getString("AUTH_TOKEN", null);
    }

    @Override
    public String getPhone() {
        return HttpMethod.GET.toString();
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getEmail() {
        return path;
    }
    @Override
    public String getToken() {
        return authToken;
    }

    @Override
    public Boolean isActive() {
        return Flags.isRequestNecessary(this);
    }

    public GetAccountData parseResponse(String body) throws Exception {
        GetAccountData account = mapper.readValue(body, GetAccountData.class);
        return account;
    }

    public void buildPath() throws Exception {
        // showPackages is always false here, so the query always carries show_packages=0.
        boolean showPackages = false;
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetAccountDataBuilder - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetAccountData with id == null");
        }
        // The placeholders are replaced in turn; with customerId "42" the result is
        // "/account/42?show_packages=0".
        path = "/account/%id?show_packages=%show"
                .replace("%show", (showPackages ? "1" : "0"))
                .replace("%id", customerId);
    }
}
