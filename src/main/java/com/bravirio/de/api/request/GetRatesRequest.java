/*
 * Builds and decodes the authenticated GET for the rates tied to a customer account. Construction
 * reads the customer id and auth token from default shared preferences. buildPath sets the path
 * that getEmail returns. parseResponse turns a JSON array of RatesEntry into a new list. isActive
 * defers to Flags.isRequestNecessary and passes this request.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.ArrayList;
import java.util.Arrays;

public class GetRatesRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Public and mutable. buildPath reads it at call time, so a change made after buildPath does
     * not alter the built path.
     */
    public String customerId;
    public String authToken;

    public GetRatesRequest(Context context) {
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

    /**
     * An empty array gives an empty list, and each call returns a separate list.
     */
    public ArrayList<RatesEntry> parseResponse(String body) throws Exception {
        RatesEntry[] ratesList = mapper.readValue(body, RatesEntry[].class);
        ArrayList<RatesEntry> rates = new ArrayList<>();
        rates.addAll(Arrays.asList(ratesList));
        return rates;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("AddDialinBuilder - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetRatesList with id == null");
        }
        // With customerId "42" the path is "/account/42/rates".
        path = "/account/%id/rates".replace("%id", customerId);
    }
}
