/*
 * Maps one call record of the call list to flat fields; unknown keys are skipped, and missing ones
 * leave strings null and numbers 0.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One call of the call list; date is an ISO date, cost and balance are in the account currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCallListEntry {
    /**
     * id is an int here, unlike the string id of the account record, so Jackson rejects a value
     * beyond 2147483647 instead of storing it.
     */
    @JsonProperty("id") private int id;
    @JsonProperty("raw_zone") private String rawZone;
    /**
     * cost, balance and tariff are doubles, which hold decimal amounts only to the nearest binary
     * value: 0.1 + 0.2 gives 0.30000000000000004, and formatting to the currency's decimals gives
     * the expected text.
     */
    @JsonProperty("cost") private double cost;
    @JsonProperty("balance") private double balance;
    /**
     * duration and duration_round are both ints taken as sent; nothing here derives one from the
     * other.
     */
    @JsonProperty("duration") private int duration;
    @JsonProperty("duration_round") private int durationRound;
    @JsonProperty("date") private String date;
    @JsonProperty("to") private String to;
    @JsonProperty("from") private String from;
    /**
     * dialin_number, like to and from, is kept as text, so leading zeros and a plus sign are
     * preserved.
     */
    @JsonProperty("dialin_number") private String dialinNumber;
    @JsonProperty("type") private String type;
    @JsonProperty("destination_type") private String destinationType;
    @JsonProperty("cca3") private String cca3;
    @JsonProperty("tariff") private double tariff;
    @JsonProperty("carrier") private String carrier;

    @JsonIgnore
    public int getId() {
        return id;
    }

    @JsonIgnore
    public String getRawZone() {
        return rawZone;
    }

    @JsonIgnore
    public double getCost() {
        return cost;
    }

    @JsonIgnore
    public double getBalance() {
        return balance;
    }

    @JsonIgnore
    public int getDuration() {
        return duration;
    }

    @JsonIgnore
    public int getDurationRound() {
        return durationRound;
    }

    @JsonIgnore
    public String getDate() {
        return date;
    }

    @JsonIgnore
    public String getTo() {
        return to;
    }

    @JsonIgnore
    public String getFrom() {
        return from;
    }

    @JsonIgnore
    public String getDialinNumber() {
        return dialinNumber;
    }

    @JsonIgnore
    public String getType() {
        return type;
    }

    @JsonIgnore
    public String getDestinationType() {
        return destinationType;
    }

    @JsonIgnore
    public String getCca3() {
        return cca3;
    }

    @JsonIgnore
    public double getTariff() {
        return tariff;
    }

    @JsonIgnore
    public String getCarrier() {
        return carrier;
    }
}
