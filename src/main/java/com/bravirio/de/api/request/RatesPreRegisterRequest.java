/*
 * Builds and decodes an unauthenticated GET of rates for the cca3 value given at construction.
 * buildPath must run before getEmail returns the path, and parseResponse maps the reply onto one
 * RatesPreRegister object.
 */
package com.bravirio.de.api.request;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.RatesPreRegister;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import com.bravirio.de.utils.Helpers;
public class RatesPreRegisterRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Final, so one instance always asks for the same code; another code needs a new request.
     */
    private final String cca3;
    private String path;

    public RatesPreRegisterRequest(String cca3) {
        this.cca3 = cca3;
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
        return null;
    }

    @Override
    public Boolean isActive() {
        return Flags.isRequestNecessary(this);
    }

    public RatesPreRegister parseResponse(String body) throws Exception {
        RatesPreRegister ratesList = mapper.readValue(body, RatesPreRegister.class);
        return ratesList;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(this.cca3)) {
            throw new NullPointerException("RatesPreRegisterBuilder - cca3 can not be null");
        }
        if (Helpers.isEmpty(this.cca3)) {
            throw new Exception("getGetRatesPreRegisterList with cca3 == null");
        }
        // With cca3 "XYZ" the path becomes "/rates/XYZ".
        path = "/rates/%country_code".replace("%country_code", this.cca3);
    }
}
