/*
 * Jackson-mapped rate row with landline, mobile and sms values keyed by cca3, which can also act
 * as a section header.
 */
package com.bravirio.de.json.entities;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatesEntry {
	@SuppressWarnings("unused")
	@JsonProperty("cca3")     private String cca3;
	@SuppressWarnings("unused")
	public String              cca2, countryName, sectionText, isDealPrice = null;
	@SuppressWarnings("unused")
	@JsonProperty("landline") private float landline;
	@SuppressWarnings("unused")
	@JsonProperty("mobile")   private float mobile;
    @SuppressWarnings("unused")
    @JsonProperty("sms")   private float sms;

    public RatesEntry() {
    }

	@JsonIgnore
	public String getCca3() {
		// Needs cca3 to have been set; a null value throws NullPointerException here.
		return cca3.toUpperCase();
	}
	@JsonIgnore
	public float getLandline() {
		return landline;
	}
	@JsonIgnore
	public float getMobile() {
		return mobile;
	}
    @JsonIgnore
    public float getSms() {
        return sms;
    }

	@JsonIgnore
	public RatesEntry getSection(String sectionText) {
		// Sets sectionText on this object and returns it, so no new entry is made.
		this.sectionText = sectionText;
		return this;
	}

	@JsonIgnore
	public boolean isSection() {
        // An entry with neither countryName nor cca3 counts as a section row.
        return Helpers.isEmpty(countryName) && Helpers.isEmpty(cca3);
	}
}
