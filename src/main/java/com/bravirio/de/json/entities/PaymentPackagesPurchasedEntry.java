package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A bought package with the seconds left of its allowance; dates are ISO dates. The public fields
 * are filled from the id for display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentPackagesPurchasedEntry {
    @JsonProperty("id") private String id;
    @JsonProperty("allowance_seconds") private int allowanceSeconds;
    @JsonProperty("remaining_seconds") private int remainingSeconds;
    @JsonProperty("start_date") private String startDate;
    @JsonProperty("end_date") private String endDate;
    public String displayName, countryName, country3Letters, priceAndCurrency;

    @JsonIgnore
    public String getId() {
        return id;
    }

    @JsonIgnore
    public int getAllowanceSeconds() {
        return allowanceSeconds;
    }

    @JsonIgnore
    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    @JsonIgnore
    public String getStartDate() {
        return startDate;
    }

    @JsonIgnore
    public String getEndDate() {
        return endDate;
    }
}
