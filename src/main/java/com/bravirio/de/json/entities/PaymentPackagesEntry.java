/*
 * Maps one package offered for sale and carries four display strings; unknown keys are skipped,
 * and the public strings stay null until they are set after parsing.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A minutes package; id has the form prefix.<cca3>.<n>mins.<n>d (or m). The public fields are
 * filled from the id for display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentPackagesEntry {
    @JsonProperty("id") private String id;
    /**
     * A float price, so 4.99 is held as the nearest float; formatting to two decimals gives the
     * text back.
     */
    @JsonProperty("price") private float price;
    @JsonProperty("currency") private String currency;
    /**
     * display_position defaults to 0 when missing, so an item without it comes first in any
     * ascending sort by this value.
     */
    @JsonProperty("display_position") private int displayPosition;
    @JsonProperty("allowance_seconds") private int allowanceSeconds;
    /**
     * period_length and period_type are read separately; combining them into a period is up to the
     * caller.
     */
    @JsonProperty("period_length") private int periodLength;
    @JsonProperty("period_type") private String periodType;
    public String countryName, country3Letters, priceAndCurrency, displayName;

    @JsonIgnore
    public String getId() {
        return id;
    }

    @JsonIgnore
    public float getPrice() {
        return price;
    }

    @JsonIgnore
    public String getCurrency() {
        return currency;
    }

    @JsonIgnore
    public int getDisplayPosition() {
        return displayPosition;
    }

    @JsonIgnore
    public int getAllowanceSeconds() {
        return allowanceSeconds;
    }

    @JsonIgnore
    public int getPeriodLength() {
        return periodLength;
    }

    @JsonIgnore
    public String getPeriodType() {
        return periodType;
    }
}
