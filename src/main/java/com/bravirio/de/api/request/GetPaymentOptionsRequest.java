/*
 * Builds and decodes the authenticated GET for a customer's payment options. The constructor loads
 * the customer id and auth token from default shared preferences. buildPath must be called before
 * getEmail returns the path. parseResponse maps the body onto one GetPaymentOptions object.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetPaymentOptions;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class GetPaymentOptionsRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Public, so callers may replace the stored id before buildPath; the path uses whatever value
     * is set at that moment.
     */
    public String customerId;
    public String authToken;

    public GetPaymentOptionsRequest(Context context) {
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

    public GetPaymentOptions parseResponse(String body) throws Exception {
        GetPaymentOptions response = mapper.readValue(body, GetPaymentOptions.class);
        return response;
    }

    public void buildPath() throws Exception {
        // Throws an unchecked NullPointerException whenever Helpers.isEmpty reports the id empty,
        // leaving path as it was.
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetPaymentOptionsBuilder - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetPaymentOptions with id == null");
        }
        // For "42" this gives "/account/42/payment/options".
        path = "/account/%id/payment/options".replace("%id", customerId);
    }
}
