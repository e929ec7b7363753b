/*
 * Builds and decodes the authenticated GET for a customer's invoices. The customer id and auth
 * token come from default shared preferences at construction. buildPath sets the path that
 * getEmail returns, which is null before then. parseResponse decodes a JSON array into a new
 * ArrayList each time.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class GetInvoiceListRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    private String customerId;
    public String authToken;

    public GetInvoiceListRequest(Context context) {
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
     * An empty JSON array yields an empty list; an object body makes readValue throw.
     */
    public ArrayList<GetInvoiceListEntry> parseResponse(String body) throws Exception {
        GetInvoiceListEntry[] invoices = mapper.readValue(body, GetInvoiceListEntry[].class);
        ArrayList<GetInvoiceListEntry> invoiceList = new ArrayList<>();
        invoiceList.addAll(Arrays.asList(invoices));
        return invoiceList;
    }

    public void buildPath() throws Exception {
        // Throws NullPointerException with this message only for a null id. The id set by the
        // constructor is never null, since String.valueOf of an int always gives a string such as
        // "-1".
        Objects.requireNonNull(customerId, "GetInvoiceListBuilder - id can not be null");
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetInvoiceList with id == null");
        }
        // With customerId "42" the path is "/account/42/invoices".
        path = "/account/%id/invoices".replace("%id", customerId);
    }
}
