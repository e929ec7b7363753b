/*
 * Jackson reads number and validated into the private fields and ignores unknown keys. When
 * validated is missing, the primitive stays false, so an entry without the flag counts as not
 * validated.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One of the account's phone numbers and whether it was validated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhoneNumberEntry {
    @JsonProperty("number") private String number;
    @JsonProperty("validated") private boolean validated;

    @JsonIgnore
    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public boolean isValidated() {
        return validated;
    }
}
