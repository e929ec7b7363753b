/*
 * Reads the special offer object of the account record; a missing key leaves enabled false and the
 * percentage 0.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A top-up bonus offer; expiry_date is an ISO date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAccountDataSpecialOffer {
    @JsonProperty("enabled") private boolean enabled;
    /**
     * Kept as the raw string; any date parsing is up to the caller.
     */
    @JsonProperty("expiry_date") private String expiryDate;
    @JsonProperty("bonus_percentage") private int bonusPercentage;

    @JsonIgnore
    public boolean isEnabled() {
        return enabled;
    }

    @JsonIgnore
    public String getExpiryDate() {
        return expiryDate;
    }

    @JsonIgnore
    public int getBonusPercentage() {
        return bonusPercentage;
    }
}
