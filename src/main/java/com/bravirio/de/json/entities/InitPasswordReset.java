/*
 * Reads the reset status string and offers a check for the ok value.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to POST /account/lost_password: status "ok" or "not_found".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitPasswordReset {
    @JsonProperty("status") private String status;

    @JsonIgnore
    public String getStatus() {
        return status;
    }

    @JsonIgnore
    public boolean isStatusOk() {
        // Calling equalsIgnoreCase on the literal gives false for a null status, true for "OK" as
        // well as "ok", and false for "not_found".
        return "ok".equalsIgnoreCase(status);
    }
}
