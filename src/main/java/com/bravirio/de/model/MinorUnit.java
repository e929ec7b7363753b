/*
 * Describes a currency's minor unit with a multiplier, a number of decimals and symbol alignment;
 * instances sort by uppercased code.
 */
package com.bravirio.de.model;

import com.bravirio.de.utils.Helpers;
public final class MinorUnit implements Comparable {
    public String code, name;
    public int multiplier, decimals;
    public CurrencyAlignment alignment;

    public enum CurrencyAlignment { LEFT, RIGHT }

    public MinorUnit(){}

    public MinorUnit(String code, String alphaCode, String name, int multiplier, int decimals, CurrencyAlignment alignment) {
        // An empty code throws NullPointerException before any field is set.
        if (Helpers.isEmpty(code)) throw new NullPointerException("Currency3LetterCode cannot be empty!");
        // Only code is uppercased; name is kept as given.
        this.code = code.toUpperCase();
        this.name = name;
        this.multiplier = multiplier;
        this.decimals = decimals;
        this.alignment = alignment;
    }

    @Override
    public int compareTo(final Object obj) {
        final MinorUnit cur = (MinorUnit) obj;
        // Since the constructor uppercases the code, "usd" and "USD" compare equal; an object from
        // the no-arg constructor has a null code and throws here.
        return this.code.compareTo(cur.code);
    }
}
