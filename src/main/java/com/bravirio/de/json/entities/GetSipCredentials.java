/*
 * Holds the three SIP values read from the answer; missing keys leave them null and unknown keys
 * are skipped.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SIP account of the number: user, password and the SIP server (host[:port]).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetSipCredentials {
    @JsonProperty("username") private String username;
    @JsonProperty("password") private String password;
    /**
     * Host and any port stay one string, e.g. host:5080; no splitting is done here.
     */
    @JsonProperty("server") private String server;

    @JsonIgnore
    public String getUsername() {
        return username;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonIgnore
    public String getServer() {
        return server;
    }
}
