/*
 * Maps one list item: a voucher object whose valid_to string is the only key read, with every
 * other key skipped.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One voucher that is redeemed automatically, as listed by GET
 * /account/{id}/payment/voucher/auto-redeem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAutoRedeemingVoucherList {
    @JsonProperty("voucher") private Voucher voucher;

    @JsonIgnore
    public Voucher getVoucher() {
        return voucher;
    }

    /**
     * Static nested class, so Jackson can build it without an enclosing instance; a missing
     * voucher key leaves getVoucher returning null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Voucher {
        @JsonProperty("valid_to") private String validTo;

        @JsonIgnore
        public String getValidTo() {
            return validTo;
        }
    }
}
