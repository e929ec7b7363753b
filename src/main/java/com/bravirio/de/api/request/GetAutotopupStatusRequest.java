/*
 * Builds and decodes the authenticated GET for a customer's auto top-up status. The constructor
 * loads the customer id and auth token from default shared preferences. buildPath must run before
 * getEmail returns anything but null. parseResponse maps the body onto a single GetAutotopupStatus
 * object.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetAutotopupStatus;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class GetAutotopupStatusRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Private and set only in the constructor, so the path always uses the id stored in
     * preferences at creation; a missing id becomes "-1".
     */
    private String customerId;
    public String authToken;

    public GetAutotopupStatusRequest(Context context) {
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

    public GetAutotopupStatus parseResponse(String body) throws Exception {
        GetAutotopupStatus status = mapper.readValue(body, GetAutotopupStatus.class);
        return status;
    }

    /**
     * Throws an unchecked NullPointerException when Helpers.isEmpty reports the id empty, and path
     * keeps its earlier value.
     */
    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetAutotopupStatus - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetAutotopupStatus with id == null");
        }
        // For "42" the path becomes "/account/42/payment/autotopup".
        path = "/account/%id/payment/autotopup".replace("%id", customerId);
    }
}
