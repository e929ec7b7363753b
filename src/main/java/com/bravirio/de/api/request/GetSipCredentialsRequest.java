/*
 * Builds and decodes the authenticated POST that asks for SIP credentials for one number. The
 * constructor loads the customer id and auth token from default shared preferences. The caller
 * must set number and then call buildPath, which fills both the path read through getEmail and the
 * JSON body read through getAccountId. parseResponse maps the reply onto GetSipCredentials.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetSipCredentials;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class GetSipCredentialsRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Null until buildPath succeeds; getAccountId hands it out as the request body.
     */
    private String body;
    public String number;
    public String customerId;
    public String authToken;

    public GetSipCredentialsRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        customerId = String.valueOf(pref.getInt("CUSTOMER_ID", -1));
        authToken = pref.getString("AUTH_TOKEN", null);
    }

    @Override
    public String getPhone() {
        return HttpMethod.POST.toString();
    }

    @Override
    public String getAccountId() {
        return body;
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

    public GetSipCredentials parseResponse(String body) throws Exception {
        GetSipCredentials response = mapper.readValue(body, GetSipCredentials.class);
        return response;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetSipCredentialsBuilder - id can not be null");
        }
        // number has no default, so buildPath throws here unless the caller has set it first.
        if (Helpers.isEmpty(this.number)) {
            throw new NullPointerException("GetSipCredentialsBuilder - number can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getPostRegisterPushToken with id == null");
        }
        path = "/account/%id/messaging/sip".replace("%id", customerId);
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("number", this.number);
        // With number "123" the body is {"number":"123"} and, for id "42", the path is
        // "/account/42/messaging/sip".
        body = bodyJson.toString();
    }
}
