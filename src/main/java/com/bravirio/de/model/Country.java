/*
 * Describes a country by its uppercased code and ISO code, its dial code and a sort key; countries
 * sort by sortKey.
 */
package com.bravirio.de.model;

import com.bravirio.de.utils.Helpers;
public final class Country implements Comparable {
    public String code, isoCode, dialCode, label, sortKey;

    public Country(){}

    public Country(String code, String isoCode, String dialCode, String sortKey, boolean dialable) {
        // An empty dial code throws NullPointerException; a null code or isoCode also throws, when
        // uppercased.
        if (Helpers.isEmpty(dialCode)) throw new NullPointerException("Country dialcode cannot be empty!");
        this.code = code.toUpperCase();
        this.isoCode= isoCode.toUpperCase();
        this.dialCode= dialCode;
        this.sortKey = sortKey;
    }

    @Override
    public int compareTo(Object obj) {
        final Country o = (Country) obj;
        return this.sortKey.compareTo(o.sortKey);
    }
}
