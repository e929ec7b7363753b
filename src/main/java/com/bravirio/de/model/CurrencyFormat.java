/*
 * Describes how a currency is shown: its symbol, its number of decimal places and whether the
 * symbol sits left or right. Instances sort by their uppercased code.
 */
package com.bravirio.de.model;

import com.bravirio.de.utils.Helpers;
public final class CurrencyFormat implements Comparable {
    public String code, name, symbol;
    public int decimalPlaces;
    public CurrencyPosition position;

    public enum CurrencyPosition {LEFT,RIGHT}

    public CurrencyFormat(){}

    public CurrencyFormat(String code, String name, String symbol, int decimalPlaces, CurrencyPosition position) {
        // An empty code throws before any field is set; name and symbol are stored unchecked and
        // may be null.
        if (Helpers.isEmpty(code)) throw new NullPointerException("Currency3LetterCode cannot be empty!");
        this.code = code.toUpperCase();
        this.name = name;
        this.symbol = symbol;
        this.decimalPlaces = decimalPlaces;
        this.position = position;
    }

    @Override
    public int compareTo(final Object obj) {
        final CurrencyFormat cf = (CurrencyFormat) obj;
        return code.compareTo(cf.code);
    }
}
