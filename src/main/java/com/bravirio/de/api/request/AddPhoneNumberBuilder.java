/*
 * Builds a POST that adds a phone number to the stored customer's account and parses the reply
 * into PhoneNumberEntry. The constructor reads the customer id and auth token from default shared
 * preferences. The caller then sets number and validated and calls build. After that, getEmail
 * gives the path, getAccountId the JSON body and getToken the token.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.PhoneNumberEntry;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class AddPhoneNumberBuilder implements SettingsSource {

    private final ObjectMapper mapper = new ObjectMapper();
    private String body;
    private String path;
    public String authToken;
    public String customerId;
    public String number;
    public boolean validated;
    public boolean forLogin;

    public AddPhoneNumberBuilder(Context ctx) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing CUSTOMER_ID gives the string "-1" rather than null, because the int default is
        // turned into text.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);
    }

    public void build() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("AddPhoneNumberBuilder - id can not be null");
        if (Helpers.isEmpty(number))
            throw new NullPointerException("AddPhoneNumberBuilder - number can not be null");

        String number = this.number;
        boolean validated = this.validated;

        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getPostAddPhoneNumber with id == null");
        }
        path = "/account/%id/phone_numbers";
        // For customer 42 the path becomes /account/42/phone_numbers.
        path = path.replace("%id", customerId);

        // The body holds two keys, number and validated; validated is false unless the caller set
        // it.
        JSONObject myJo = new JSONObject();
        myJo.put("number", number);
        myJo.put("validated", validated);
        body = myJo.toString();
    }

    /**
     * Each call maps one reply to a new PhoneNumberEntry; nothing is kept on the builder.
     */
    public PhoneNumberEntry parseResponse(String json) throws Exception {
        return mapper.readValue(json, PhoneNumberEntry.class);
    }

    // ======================================================================================== //

    @Override
    public String getPhone() {
        return HttpMethod.POST.toString();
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
