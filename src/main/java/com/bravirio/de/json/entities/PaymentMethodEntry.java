package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A payment method: its type (paypal, credit_card, ...) and, for a stored one, id and
 * description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethodEntry {
    @JsonProperty("id") private Integer id;
    @JsonProperty("type") private String type;
    @JsonProperty("description") private String description;

    @JsonIgnore
    public Integer getId() {
        return id;
    }

    @JsonIgnore
    public String getType() {
        return type;
    }

    @JsonIgnore
    public String getDescription() {
        return description;
    }
}
