/*
 * Jackson maps currency, and the JSON array under the discount key, into the fields and ignores
 * other keys. getDiscount returns the stored list itself, so changes a caller makes to it show up
 * in this object.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Rates for a country before registration: the currency and the rates list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatesPreRegister {
    @JsonProperty("currency") private String currency;
    @JsonProperty("discount") private ArrayList<RatesEntry> discount;

    @JsonIgnore
    public String getCurrency() {
        return currency;
    }

    @JsonIgnore
    public ArrayList<RatesEntry> getDiscount() {
        return discount;
    }
}
