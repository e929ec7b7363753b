/*
 * Builds and decodes the authenticated GET for a customer's billing address. The constructor reads
 * the customer id and auth token from default shared preferences. buildPath turns the id into a
 * path through Helpers.billingAddressPath. The SettingsSource getters then hand out the method
 * name, that path and the token, and getEmail stays null until buildPath has run. parseResponse
 * maps the reply body onto CustomerDetails.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;
import com.bravirio.de.model.CustomerDetails;

public class BillingAddressRequest implements SettingsSource {
    // The address comes with the same snake_case keys UpdateAddressRequest sends.
    private final ObjectMapper mapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Null until buildPath succeeds; getEmail returns it as is.
     */
    private String path;
    public String customerId;
    public String authToken;

    public BillingAddressRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing CUSTOMER_ID gives the string "-1" rather than null, because getInt falls back
        // to -1 before String.valueOf runs.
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

    /**
     * Keys in the body that CustomerDetails does not declare are skipped instead of failing the
     * read; malformed JSON still throws.
     */
    public CustomerDetails parseResponse(String body) throws Exception {
        CustomerDetails account = mapper.readValue(body, CustomerDetails.class);
        return account;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetAccountDataBuilder - id can not be null");
        }

        // The path is exactly what billingAddressPath returns for the id. This class adds no query string of its
        // own.
        path = Helpers.billingAddressPath(customerId);
    }
}
