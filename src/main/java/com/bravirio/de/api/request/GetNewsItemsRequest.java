/*
 * Builds and decodes the authenticated GET for a customer's news items. The constructor reads the
 * customer id and auth token from default shared preferences. buildPath must run before getEmail
 * yields the path. parseResponse decodes a JSON array of GetNewsItemsEntry into a fresh list.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetNewsItemsEntry;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.ArrayList;
import java.util.Arrays;

public class GetNewsItemsRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    private String customerId;
    /**
     * Handed out through getToken; null when AUTH_TOKEN is not stored.
     */
    public String authToken;

    public GetNewsItemsRequest(Context context) {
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
     * A new list is built on each call, so results from earlier responses are not kept, unlike the
     * voucher list request.
     */
    public ArrayList<GetNewsItemsEntry> parseResponse(String body) throws Exception {
        GetNewsItemsEntry[] invoices = mapper.readValue(body, GetNewsItemsEntry[].class);
        ArrayList<GetNewsItemsEntry> invoiceList = new ArrayList<>();
        invoiceList.addAll(Arrays.asList(invoices));
        return invoiceList;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetNewsItemsBuilder - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetPhoneNumberList with id == null");
        }
        // With customerId "42" the path is "/account/42/news".
        path = "/account/%id/news".replace("%id", customerId);
    }
}
