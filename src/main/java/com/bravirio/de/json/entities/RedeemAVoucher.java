package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a voucher redeem: the new credit and what the voucher did (type, e.g. added_credit or
 * added_topup_bonus).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedeemAVoucher {
    @JsonProperty("credit") private Credit credit;
    @JsonProperty("voucher_result") private VoucherResult voucherResult;

    @JsonIgnore
    public Credit getCredit() {
        return credit;
    }

    @JsonIgnore
    public VoucherResult getVoucherResult() {
        return voucherResult;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VoucherResult {
        @JsonProperty("type") private String type;

        @JsonIgnore
        public String getType() {
            return type;
        }
    }
}
