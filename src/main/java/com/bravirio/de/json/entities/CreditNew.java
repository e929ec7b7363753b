/*
 * Wraps the credit object and the list of bought packages; Jackson builds the nested Credit and
 * each PaymentPackagesPurchasedEntry from their own keys.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Answer of GET /account/{id}/credit and of the calls that return the credit (return_credit=1).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditNew {
    @JsonProperty("credit") private Credit credit;
    /**
     * Null when the key is missing; an empty JSON array gives an empty list.
     */
    @JsonProperty("purchased_packages") private ArrayList<PaymentPackagesPurchasedEntry> purchasedPackages;

    @JsonIgnore
    public Credit getCredit() {
        return credit;
    }

    @JsonIgnore
    public ArrayList<PaymentPackagesPurchasedEntry> getPurchasedPackages() {
        return purchasedPackages;
    }
}
