/*
 * Collects three lists from one answer, each element parsed by its own entry class.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * What can be bought (credit products and packages) and the payment methods offered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetPaymentOptions {
    /**
     * Each list is null when its key is missing and empty for an empty JSON array, so a caller
     * checks for null before looping.
     */
    @JsonProperty("products") private ArrayList<PaymentProductEntry> products;
    @JsonProperty("packages") private ArrayList<PaymentPackagesEntry> packages;
    /**
     * PaymentMethodEntry is the same class used by the auto top-up settings.
     */
    @JsonProperty("methods") private ArrayList<PaymentMethodEntry> methods;

    @JsonIgnore
    public ArrayList<PaymentProductEntry> getProducts() {
        return products;
    }

    @JsonIgnore
    public ArrayList<PaymentPackagesEntry> getPackages() {
        return packages;
    }

    @JsonIgnore
    public ArrayList<PaymentMethodEntry> getMethods() {
        return methods;
    }
}
