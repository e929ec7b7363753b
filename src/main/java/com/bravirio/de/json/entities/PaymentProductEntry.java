/*
 * Jackson fills the four private fields from the matching JSON keys and skips any key it does not
 * know. The getters carry @JsonIgnore, so Jackson does not take them as extra properties and the
 * annotated fields carry the mapping; callers get read-only access.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A credit product: price in currency; display_position orders the list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentProductEntry {
    @JsonProperty("id") private String id;
    /**
     * A float, so a price such as 9.99 is held only approximately.
     */
    @JsonProperty("price") private float price;
    @JsonProperty("currency") private String currency;
    /**
     * A JSON object without display_position leaves this primitive at 0.
     */
    @JsonProperty("display_position") private int displayPosition;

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
}
