/*
 * Jackson-mapped checkout form holding a url, a method and a list of name-value fields, ignoring
 * unknown JSON keys.
 */
package com.bravirio.de.json.entities;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PerformCheckoutForm {
	@JsonProperty("url")     private String url;
	@JsonProperty("method")  private String method;
	@JsonProperty("fields")  private ArrayList<PerformCheckoutFields> fields;

    @JsonIgnore
    public ArrayList<PerformCheckoutFields> getFields() {
        return fields;
    }

    @JsonIgnore
    public HashMap<String, String> getFieldsMap() {
        // A new map is built on each call. Null entries are skipped, and a repeated name keeps the
        // last value. When the list fails Helpers.isNotEmptyList, the map comes back empty.
        final HashMap<String, String> fieldsMap = new HashMap<>();
        if (Helpers.isNotEmptyList(fields))
            for (PerformCheckoutFields f : fields)
                if (f != null)
                    fieldsMap.put(f.getName(), f.getValue());
        return fieldsMap;
    }

    @JsonIgnore
    public String getMethod() {
        return method;
    }

    @JsonIgnore
    public String getUrl() {
        return url;
    }
}
