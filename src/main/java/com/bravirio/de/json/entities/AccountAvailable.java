/*
 * Reads the single available flag of the availability answer; a response without that key leaves
 * it false, which reads the same as not available.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to POST /account/available/{field}/{value}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountAvailable {
    @JsonProperty("available") private boolean available;

    @JsonIgnore
    public boolean isAvailable() {
        return available;
    }
}
