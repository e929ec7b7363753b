package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to POST /account: the session token and the new customer id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateNewAccount {
    @JsonProperty("token") private String token;
    @JsonProperty("account_id") private String accountId;

    @JsonIgnore
    public String getToken() {
        return token;
    }

    @JsonIgnore
    public String getAccountId() {
        return accountId;
    }
}
