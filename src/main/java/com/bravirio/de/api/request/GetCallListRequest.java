/*
 * Builds and decodes the authenticated GET for a customer's call list. The constructor loads the
 * customer id and auth token from default shared preferences and sets sinceTimestamp. buildPath
 * turns both into a path and adds show_from only for a non-negative timestamp. parseResponse
 * decodes a JSON array into a new list on each call.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetCallListEntry;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.ArrayList;
import java.util.Arrays;

public class GetCallListRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Public, so callers can change the window before buildPath; a negative value drops the
     * show_from parameter. The constructor replaces this -1.
     */
    public long sinceTimestamp = -1;
    private String customerId;
    public String authToken;

    /**
     * 7776000000 ms is 90 × 86,400,000. With now at 10,000,000,000 ms, the start is
     * (10,000,000,000 − 7,776,000,000) / 1000 = 2,224,000 seconds.
     */
    public GetCallListRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        customerId = String.valueOf(pref.getInt("CUSTOMER_ID", -1));
        authToken = pref.getString("AUTH_TOKEN", null);
        // 90 days ago, in seconds
        this.sinceTimestamp = (int) ((System.currentTimeMillis() - 7776000000L) / 1000);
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

    public ArrayList<GetCallListEntry> parseResponse(String body) throws Exception {
        GetCallListEntry[] calls = mapper.readValue(body, GetCallListEntry[].class);
        ArrayList<GetCallListEntry> callList = new ArrayList<>();
        callList.addAll(Arrays.asList(calls));
        return callList;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetCallListBuilder - id can not be null");
        }
        String s_ts = String.valueOf(sinceTimestamp);
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetCallList with id == null");
        }
        // With id "42", sinceTimestamp 2224000 gives
        // "/account/42/calls?show_all=0&show_from=2224000", while -1 gives
        // "/account/42/calls?show_all=0".
        path = sinceTimestamp < 0 ? "/account/%id/calls?show_all=0"
                .replace("%id", customerId) :
                "/account/%id/calls?show_all=0&show_from=%from"
                        .replace("%id", customerId)
                        .replace("%from", s_ts);
    }
}
