/*
 * Maps the auto top-up settings, with the payment method parsed as a PaymentMethodEntry.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Auto top-up settings: amount is topped up when the credit falls below threshold, paid with
 * payment_method.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAutotopupStatus {
    @JsonProperty("enabled") private boolean enabled;
    /**
     * Boxed Integer, so a missing or null amount or threshold stays null instead of 0, and callers
     * must check before unboxing.
     */
    @JsonProperty("amount") private Integer amount;
    @JsonProperty("threshold") private Integer threshold;
    @JsonProperty("payment_method") private PaymentMethodEntry paymentMethod;

    @JsonIgnore
    public boolean isEnabled() {
        return enabled;
    }

    @JsonIgnore
    public Integer getAmount() {
        return amount;
    }

    @JsonIgnore
    public Integer getThreshold() {
        return threshold;
    }

    @JsonIgnore
    public PaymentMethodEntry getPaymentMethod() {
        return paymentMethod;
    }

    @JsonIgnore
    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
