/*
 * Builds and decodes the unauthenticated POST that starts a password reset by email. The email is
 * fixed at construction. buildPath fills the path and a JSON body, which getEmail and getAccountId
 * return. parseResponse maps the reply onto InitPasswordReset.
 */
package com.bravirio.de.api.request;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.InitPasswordReset;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class InitPasswordResetRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    private String body;
    public String email;

    public InitPasswordResetRequest(String email) {
        this.email = email;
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
        return null;
    }

    @Override
    public Boolean isActive() {
        return Flags.isRequestNecessary(this);
    }

    public InitPasswordReset parseResponse(String body) throws Exception {
        InitPasswordReset response = mapper.readValue(body, InitPasswordReset.class);
        return response;
    }

    public void buildPath() throws Exception {
        // When Helpers.isEmpty reports the email empty, this throws before path or body is set, so
        // both keep their earlier values.
        if (Helpers.isEmpty(this.email)) {
            throw new NullPointerException("InitPasswordResetBuilder - email can not be null");
        }
        path = "/account/lost_password";
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("reset_using", "email");
        bodyJson.put("value", this.email);
        // For email "x" the body is {"reset_using":"email","value":"x"}; the path never depends on
        // the email.
        body = bodyJson.toString();
    }
}
