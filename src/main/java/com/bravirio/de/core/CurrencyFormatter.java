/*
 * Turns float amounts into display strings for a three-letter currency code, either passed in or
 * read from the default SharedPreferences key "CURRENCY". The main formatters look the code up
 * with findCurrency, let a default-locale NumberFormat render digits and separators, strip every
 * other character, then attach the table's own symbol or name on its side. The minor-unit
 * formatters instead scale the amount through a MinorUnit and print it with String.format. All
 * four tables are filled once in the static initializer. No method here reads creditFormats or
 * countryCurrencies; they are lookup data for other code.
 */
package com.bravirio.de.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import app.text.TextHelpers;

import com.bravirio.de.model.MinorUnit;
import com.bravirio.de.model.MinorUnit.CurrencyAlignment;
import com.bravirio.de.model.CurrencyFormat;
import com.bravirio.de.model.CurrencyFormat.CurrencyPosition;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

public class CurrencyFormatter {
    /**
     * Display data per currency code, searched in order by findCurrency; 18 entries, each code
     * once, and only CZK is placed RIGHT. A decimalPlaces of 0 or more overrides the JDK's default
     * fraction digits, so JPY prints two decimals while CZK and HUF print none.
     */
    public static final ArrayList<CurrencyFormat> currencies;
    /**
     * Fixed credit strings for nine codes; get for any other code, for example "SEK", returns
     * null.
     */
    public static final HashMap<String, String> creditFormats;
    /**
     * Keyed by three-letter country code, not currency code. BRA, JPN, MEX, ZAF and the Latin
     * American entries map to USD, and DNK, NOR, ROU and SWE map to EUR.
     */
    public static final HashMap<String, CountryCurrency> countryCurrencies;
    /**
     * Scaling data searched by findMinorUnit; every entry here is RIGHT-aligned, so in the
     * formatted output the unit name follows the number.
     */
    public static final ArrayList<MinorUnit> minorUnits;

    static {
        ArrayList<CurrencyFormat> arrayList = new ArrayList<>();
        CurrencyPosition currencyPosition = CurrencyPosition.LEFT;
        // AUD, CAD and USD all print the symbol "$"; only their names carry the code, which is
        // what formatCurrencyWithAltSymbol shows.
        arrayList.add(new CurrencyFormat("AUD", "$ (AUD)", "$", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("CAD", "$ (CAD)", "$", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("CHF", "CHF", "Fr", 2, currencyPosition));
        CurrencyPosition currencyPosition2 = CurrencyPosition.RIGHT;
        // With 0 decimal places CZK is rounded to whole units: under en_US, 12.4 prints as "12 Kč"
        // because the symbol goes on the right.
        arrayList.add(new CurrencyFormat("CZK", "CZK", "Kč", 0, currencyPosition2));
        arrayList.add(new CurrencyFormat("EUR", "€", "€", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("GBP", "£", "£", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("HUF", "HUF", "Ft", 0, currencyPosition));
        arrayList.add(new CurrencyFormat("PLN", "zł", "zł", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("USD", "$ (USD)", "$", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("BRL", "BRL", "R$", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("DKK", "DKK", "kr", 2, currencyPosition));
        // JPY keeps 2 decimals from this entry, so 500 prints as "¥ 500.00" under en_US.
        arrayList.add(new CurrencyFormat("JPY", "¥", "¥", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("LUF", "LUF", "F", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("MXN", "MXN", "$", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("NOK", "NOK", "kr", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("RON", "RON", "lei", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("SEK", "SEK", "kr", 2, currencyPosition));
        arrayList.add(new CurrencyFormat("ZAR", "ZAR", "R", 2, currencyPosition));
        currencies = arrayList;
        ArrayList<MinorUnit> arrayList2 = new ArrayList<>();
        CurrencyAlignment currencyAlignment = CurrencyAlignment.RIGHT;
        arrayList2.add(new MinorUnit("AUD", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("CAD", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("CHF", "Rp", "Rp", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("CZK", "Kč", "Kč", 1, 2, currencyAlignment));
        arrayList2.add(new MinorUnit("EUR", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("GBP", "Pence", "p", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("HUF", "Ft", "Ft", 1, 0, currencyAlignment));
        arrayList2.add(new MinorUnit("PLN", "gr", "gr", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("USD", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("BRL", "Centavos", "Cent", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("DKK", "Øre", "Øre", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("JPY", "sen", "sen", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("LUF", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("MXN", "Cent", "¢", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("NOK", "øre", "øre", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("RON", "Bani", "Bani", 100, 0, currencyAlignment));
        arrayList2.add(new MinorUnit("SEK", "öre", "öre", 100, 1, currencyAlignment));
        arrayList2.add(new MinorUnit("ZAR", "Cent", "¢", 100, 1, currencyAlignment));
        minorUnits = arrayList2;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("AUD", "$ 0.05 (AUD)");
        hashMap.put("CAD", "$ 0.05 (CAD)");
        hashMap.put("CHF", "Fr 0.05");
        hashMap.put("CZK", "Kč 1.0");
        hashMap.put("EUR", "€ 0.05");
        hashMap.put("GBP", "£ 0.05");
        hashMap.put("HUF", "Ft 30.0");
        hashMap.put("PLN", "zł 0.20");
        hashMap.put("USD", "$ 0.05 (USD)");
        creditFormats = hashMap;
        HashMap<String, CountryCurrency> hashMap2 = new HashMap<>();
        // A country missing from this map, such as IND, gets null from get, so callers must check
        // before reading currencyCode or rate.
        hashMap2.put("AUS", new CountryCurrency("AUD", 0.4f));
        hashMap2.put("AUT", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("BEL", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("BHR", new CountryCurrency("USD", 0.4f));
        hashMap2.put("BRA", new CountryCurrency("USD", 0.4f));
        hashMap2.put("CAN", new CountryCurrency("CAD", 0.4f));
        hashMap2.put("CHE", new CountryCurrency("CHF", 0.4f));
        hashMap2.put("CZE", new CountryCurrency("CZK", 10.0f));
        hashMap2.put("DEU", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("DNK", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("ESP", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("FIN", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("FRA", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("GBR", new CountryCurrency("GBP", 0.4f));
        hashMap2.put("GRC", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("HUN", new CountryCurrency("HUF", 100.0f));
        hashMap2.put("IRL", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("ITA", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("JPN", new CountryCurrency("USD", 0.4f));
        hashMap2.put("LUX", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("MEX", new CountryCurrency("USD", 0.4f));
        hashMap2.put("NLD", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("NOR", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("POL", new CountryCurrency("PLN", 2.0f));
        hashMap2.put("ROU", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("SVK", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("SVN", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("SWE", new CountryCurrency("EUR", 0.4f));
        hashMap2.put("USA", new CountryCurrency("USD", 0.4f));
        hashMap2.put("ZAF", new CountryCurrency("USD", 0.4f));
        hashMap2.put("ARG", new CountryCurrency("USD", 0.4f));
        hashMap2.put("CHL", new CountryCurrency("USD", 0.4f));
        hashMap2.put("COL", new CountryCurrency("USD", 0.4f));
        hashMap2.put("PER", new CountryCurrency("USD", 0.4f));
        countryCurrencies = hashMap2;
    }

    /**
     * Formats the stored balance: reads the float "CREDIT" (0.0 when absent) and the "CURRENCY"
     * code, then follows the same steps as formatCurrency. With no stored currency it returns the
     * raw float, for example "0.0".
     */
    public static String formatCredit(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        float floatPref = sharedPreferences.getFloat("CREDIT", 0.0f);
        String stringPref = sharedPreferences.getString("CURRENCY", "");
        if (Helpers.isNotEmpty(stringPref)) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws IllegalArgumentException for a code the runtime does not
            // know as ISO 4217. Nothing here catches it, so the exception reaches the caller.
            Currency instance = Currency.getInstance(stringPref);
            // findCurrency never returns null: an unknown code gets a fallback entry with an empty
            // symbol and decimalPlaces -1.
            CurrencyFormat findCurrency = findCurrency(stringPref);
            if (instance != null) {
                // -1 comes only from the fallback entry and selects the JDK default fraction
                // digits for the currency instead, for example 2 for INR.
                int i = findCurrency.decimalPlaces;
                if (i >= 0) {
                    // Minimum and maximum are set to the same value, so the output always has
                    // exactly that many decimals: 5 with 2 places gives "5.00". NumberFormat
                    // rounds half-even, so 0.125 becomes "0.12".
                    currencyInstance.setMaximumFractionDigits(i);
                    currencyInstance.setMinimumFractionDigits(findCurrency.decimalPlaces);
                } else {
                    currencyInstance.setMaximumFractionDigits(instance.getDefaultFractionDigits());
                    currencyInstance.setMinimumFractionDigits(instance.getDefaultFractionDigits());
                }
                currencyInstance.setCurrency(instance);
                // Keeps only digits, dot, comma, colon and minus, then turns any colon into a dot.
                // This drops the JDK symbol and its spacing but keeps dot or comma grouping: under
                // en_US, 1234.5 USD becomes "1,234.50", and under de_DE, EUR becomes "1.234,50". A
                // space used as a grouping separator is removed, so fr_FR gives "1234,50".
                String replace = currencyInstance.format(floatPref).replaceAll("[^0-9:.,-]", "").replace(":", ".");
                // LEFT puts the table symbol and one space in front, for example "€ 1.234,50";
                // RIGHT puts it behind, for example "12 Kč".
                if (findCurrency.position == CurrencyPosition.LEFT) {
                    return TextHelpers.appendThreeAndGet(new StringBuilder(), findCurrency.symbol, " ", replace);
                }
                return TextHelpers.builderOfPair(replace, " ").append(findCurrency.symbol).toString();
            }
            return findCurrency.symbol + " " + floatPref;
        }
        return String.valueOf(floatPref);
    }

    /**
     * Same steps as formatCredit, but for an explicit amount and code. A code the JDK knows but
     * the table lacks, such as INR, gets the fallback's empty symbol on the LEFT. Under en_US, 5
     * therefore comes out as " 5.00", with a leading space.
     */
    public static String formatCurrency(float f, String str) {
        if (Helpers.isNotEmpty(str)) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            Currency instance = Currency.getInstance(str);
            CurrencyFormat findCurrency = findCurrency(str);
            if (instance != null) {
                int i = findCurrency.decimalPlaces;
                if (i >= 0) {
                    currencyInstance.setMaximumFractionDigits(i);
                    currencyInstance.setMinimumFractionDigits(findCurrency.decimalPlaces);
                } else {
                    currencyInstance.setMaximumFractionDigits(instance.getDefaultFractionDigits());
                    currencyInstance.setMinimumFractionDigits(instance.getDefaultFractionDigits());
                }
                currencyInstance.setCurrency(instance);
                String replace = currencyInstance.format(f).replaceAll("[^0-9:.,-]", "").replace(":", ".");
                if (findCurrency.position == CurrencyPosition.LEFT) {
                    return TextHelpers.appendThreeAndGet(new StringBuilder(), findCurrency.symbol, " ", replace);
                }
                return TextHelpers.builderOfPair(replace, " ").append(findCurrency.symbol).toString();
            }
            return findCurrency.symbol + " " + f;
        }
        return String.valueOf(f);
    }

    /**
     * Places the name (e.g. "$ (AUD)") instead of symbol. When the name is empty, only the bare number is
     * returned, with no symbol.
     */
    public static String formatCurrencyWithAltSymbol(float f, String str) {
        if (Helpers.isNotEmpty(str)) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            Currency instance = Currency.getInstance(str);
            // For a code missing from the table, the fallback entry's name is the code itself, so
            // INR with 5 gives "INR 5.00" under en_US.
            CurrencyFormat findCurrency = findCurrency(str);
            if (instance != null) {
                int i = findCurrency.decimalPlaces;
                if (i >= 0) {
                    currencyInstance.setMaximumFractionDigits(i);
                    currencyInstance.setMinimumFractionDigits(findCurrency.decimalPlaces);
                } else {
                    currencyInstance.setMaximumFractionDigits(instance.getDefaultFractionDigits());
                    currencyInstance.setMinimumFractionDigits(instance.getDefaultFractionDigits());
                }
                currencyInstance.setCurrency(instance);
                String replace = currencyInstance.format(f).replaceAll("[^0-9:.,-]", "").replace(":", ".");
                if (Helpers.isNotEmpty(findCurrency.name)) {
                    if (findCurrency.position == CurrencyPosition.LEFT) {
                        return TextHelpers.appendThreeAndGet(new StringBuilder(), findCurrency.name, " ", replace);
                    }
                    return TextHelpers.builderOfPair(replace, " ").append(findCurrency.name).toString();
                }
                return replace;
            }
            return findCurrency.symbol + " " + f;
        }
        return String.valueOf(f);
    }

    /**
     * Linear, case-insensitive search, so "eur" finds EUR. A null code matches nothing, because
     * equalsIgnoreCase(null) is false. A miss builds a new entry from the code itself (name equal
     * to the code, empty symbol, decimalPlaces -1, LEFT) without storing it, so each miss
     * allocates again.
     */
    public static CurrencyFormat findCurrency(String str) {
        for (CurrencyFormat next : currencies) {
            if (next.code.equalsIgnoreCase(str)) {
                return next;
            }
        }
        return new CurrencyFormat(str, str, "", -1, CurrencyPosition.LEFT);
    }

    /**
     * Same search over minorUnits. A miss returns a new LEFT-aligned unit named by the code, with
     * both numeric fields set to 1.
     */
    public static MinorUnit findMinorUnit(String str) {
        for (MinorUnit next : minorUnits) {
            if (next.code.equalsIgnoreCase(str)) {
                return next;
            }
        }
        return new MinorUnit(str, str, "", 1, 1, CurrencyAlignment.LEFT);
    }

    /**
     * Like formatCurrency, with the code read from "CURRENCY", but position is never consulted.
     * The symbol always follows the number, so USD 5 gives "5.00 $" under en_US.
     */
    public static String formatAmount(Context context, float f) {
        String stringPref = PreferenceManager.getDefaultSharedPreferences(context).getString("CURRENCY", "");
        if (Helpers.isNotEmpty(stringPref)) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            Currency instance = Currency.getInstance(stringPref);
            CurrencyFormat findCurrency = findCurrency(stringPref);
            if (instance != null) {
                int i = findCurrency.decimalPlaces;
                if (i >= 0) {
                    currencyInstance.setMaximumFractionDigits(i);
                    currencyInstance.setMinimumFractionDigits(findCurrency.decimalPlaces);
                } else {
                    currencyInstance.setMaximumFractionDigits(instance.getDefaultFractionDigits());
                    currencyInstance.setMinimumFractionDigits(instance.getDefaultFractionDigits());
                }
                currencyInstance.setCurrency(instance);
                return TextHelpers.builderOfPair(currencyInstance.format(f).replaceAll("[^0-9:.,-]", "").replace(":", "."), " ").append(findCurrency.symbol).toString();
            }
            return f + " " + findCurrency.symbol;
        }
        return String.valueOf(f);
    }

    /**
     * formatMinorUnits with the code read from "CURRENCY"; an empty stored code returns the raw
     * float.
     */
    public static String formatMinorUnitsInPrefs(Context context, float f) {
        String stringPref = PreferenceManager.getDefaultSharedPreferences(context).getString("CURRENCY", "");
        if (Helpers.isNotEmpty(stringPref)) {
            MinorUnit findMinorUnit = findMinorUnit(stringPref);
            if (findMinorUnit.alignment == CurrencyAlignment.LEFT) {
                // The pattern is built as "%." plus decimals plus "f", for example "%.1f".
                // String.format uses the default locale, so the decimal mark follows the device.
                return findMinorUnit.name + " " + String.format(TextHelpers.appendIntAndText(new StringBuilder().append("%."), findMinorUnit.decimals, "f"), Float.valueOf(f * findMinorUnit.multiplier));
            }
            // For a table entry such as GBP, 0.05 times 100 gives about 5.0 and prints "5.0
            // Pence".
            return String.format(TextHelpers.appendIntAndText(TextHelpers.builderOf("%."), findMinorUnit.decimals, "f"), Float.valueOf(f * findMinorUnit.multiplier)) + " " + findMinorUnit.name;
        }
        return String.valueOf(f);
    }

    /**
     * Multiplies the amount by multiplier and prints it with the unit's decimals, using
     * String.format in the default locale. With multiplier 100 and decimals 1, 0.05 becomes about
     * 5.0 and prints "5.0", or "5,0" under de_DE. An empty code returns the raw float.
     */
    public static String formatMinorUnits(String str, float f) {
        if (Helpers.isNotEmpty(str)) {
            MinorUnit findMinorUnit = findMinorUnit(str);
            // Every table entry is RIGHT-aligned, so only a fallback unit takes this branch: INR
            // with 2.5 gives "INR 2.5", since multiplier and decimals are both 1.
            if (findMinorUnit.alignment == CurrencyAlignment.LEFT) {
                return findMinorUnit.name + " " + String.format(TextHelpers.appendIntAndText(new StringBuilder().append("%."), findMinorUnit.decimals, "f"), Float.valueOf(f * findMinorUnit.multiplier));
            }
            return String.format(TextHelpers.appendIntAndText(TextHelpers.builderOf("%."), findMinorUnit.decimals, "f"), Float.valueOf(f * findMinorUnit.multiplier)) + " " + findMinorUnit.name;
        }
        return String.valueOf(f);
    }

    /**
     * Returns a new NumberFormat set up the same way as in the formatters above. Nothing is
     * stripped here, so the JDK's own symbol and placement stay in the output. Returns null when
     * no currency is stored, so callers must check for null.
     */
    public static NumberFormat getCurrencyFormat(Context context) {
        String stringPref = PreferenceManager.getDefaultSharedPreferences(context).getString("CURRENCY", "");
        if (Helpers.isNotEmpty(stringPref)) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            Currency instance = Currency.getInstance(stringPref);
            CurrencyFormat findCurrency = findCurrency(stringPref);
            if (instance != null) {
                int i = findCurrency.decimalPlaces;
                if (i >= 0) {
                    currencyInstance.setMaximumFractionDigits(i);
                    currencyInstance.setMinimumFractionDigits(findCurrency.decimalPlaces);
                } else {
                    currencyInstance.setMaximumFractionDigits(instance.getDefaultFractionDigits());
                    currencyInstance.setMinimumFractionDigits(instance.getDefaultFractionDigits());
                }
                currencyInstance.setCurrency(instance);
                return currencyInstance;
            }
        }
        return null;
    }

    /**
     * Pairs a currency code with a float rate as the values of countryCurrencies; both fields are
     * set once in the constructor.
     */
    public static class CountryCurrency {
        public final String currencyCode;
        public final float rate;

        public CountryCurrency(String str, float f) {
            this.currencyCode = str;
            this.rate = f;
        }
    }
}
