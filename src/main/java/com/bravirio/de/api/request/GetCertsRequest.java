/*
 * Describes an unauthenticated GET of "/certs" whose reply is decoded as a plain JSON list;
 * isActive is always FALSE and getToken is always null.
 */
package com.bravirio.de.api.request;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.List;

public class GetCertsRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;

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
        return null;
    }

    @Override
    public Boolean isActive() {
        return Boolean.FALSE;
    }

    /**
     * Jackson reads into a raw List, so the String element type is not enforced here; a non-string
     * entry only shows up when an element is used as a String.
     */
    public List<String> parseResponse(String body) throws Exception {
        return mapper.readValue(body, List.class);
    }

    public void buildPath() throws Exception {
        path = "/certs";
    }
}
