/*
 * Jackson binds name and value from the JSON object and drops any other key. A key absent from the
 * input leaves its field null, and the ignored getters give callers read-only access.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One name/value field of a checkout form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PerformCheckoutFields {
    @JsonProperty("name") private String name;
    @JsonProperty("value") private String value;

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getValue() {
        return value;
    }
}
