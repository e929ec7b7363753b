/*
 * Maps the credit object and its nested charges object; unknown keys are skipped and missing
 * numbers stay 0.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The account's credit: value in the currency, and what was charged today (value) and this month.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credit {
    /**
     * A float keeps about seven significant digits, so an amount like 12.34 is stored as the
     * nearest float, not exactly.
     */
    @JsonProperty("value") private float value;
    @JsonProperty("currency") private String currency;
    /**
     * Null when the JSON has no charges object, so callers of getCharges check for null before
     * reading its values.
     */
    @JsonProperty("charges") private Charges charges;

    @JsonIgnore
    public float getValue() {
        return value;
    }

    @JsonIgnore
    public String getCurrency() {
        return currency;
    }

    @JsonIgnore
    public Charges getCharges() {
        return charges;
    }

    /**
     * Static, so Jackson can create it without an enclosing Credit instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Charges {
        @JsonProperty("value") private float value;
        @JsonProperty("month") private float month;

        @JsonIgnore
        public float getValue() {
            return value;
        }

        @JsonIgnore
        public float getMonth() {
            return month;
        }
    }
}
