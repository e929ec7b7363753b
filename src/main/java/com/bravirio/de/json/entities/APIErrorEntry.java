/*
 * Holds one parsed API error entry; unknown keys are skipped, and any key missing from the JSON
 * leaves its field null.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the "errors" list of an API error document, e.g.
 * {"code":"108.102.601","field":"email","message":"Already registered"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIErrorEntry {
    /**
     * code is kept as a string, so a dotted value like the one in the example is compared as text.
     */
    @JsonProperty("code") private String code;
    @JsonProperty("field") private String field;
    @JsonProperty("message") private String message;

    @JsonIgnore
    public String getCode() {
        return code;
    }

    @JsonIgnore
    public String getField() {
        return field;
    }

    @JsonIgnore
    public String getMessage() {
        return message;
    }
}
