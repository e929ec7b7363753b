/*
 * Builds a GET for the stored customer's credit and parses the reply into CreditNew. The
 * constructor reads the customer id and auth token from default shared preferences, and build
 * fills the path. After that, getPhone, getEmail and getToken give the method, path and token.
 * getAccountId returns null, so no body is sent.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.CreditNew;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class GetAccountCreditBuilder implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String customerId, path;
    public String authToken;

    public GetAccountCreditBuilder(Context ctx) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing CUSTOMER_ID gives the string "-1", not null.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken  = preferences.getString("AUTH_TOKEN", null);
    }

    public void build() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("GetAccountCreditBuilder - id can not be null");

        String id = customerId;
        if (Helpers.isEmpty(id)) {
            throw new Exception("getGetAccountCredit with id == null");
        }
        // show_packages is always 0 here; for customer 42 the two replacements give
        // /account/42/credit?show_packages=0.
        path = "/account/%id/credit?show_packages=%show";
        path = path.replace("%show", "0");
        path = path.replace("%id", id);
    }

    public CreditNew parseResponse(String json) throws Exception {
        // Each call maps one JSON reply to a new CreditNew; nothing is stored on the builder.
        return mapper.readValue(json, CreditNew.class);
    }

    // ======================================================================================== //

    @Override
    public String getPhone() {
        return HttpMethod.GET.toString();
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
