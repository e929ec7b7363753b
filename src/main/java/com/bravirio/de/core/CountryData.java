/*
 * Builds a static list of three-letter country codes once, when the class is first initialized,
 * and exposes it as allowedCountryCodes.
 */
package com.bravirio.de.core;

import app.text.TextHelpers;
import com.bravirio.de.model.Country;

import java.util.ArrayList;

public class CountryData {
    /**
     * Holds 41 distinct codes in insertion order: alphabetical from ARG to ZAF, then IND, KOR, NOR
     * and MYS appended. The list is therefore not sorted, so a binary search would miss entries
     * and contains scans it linearly. The field is final, but the ArrayList behind it can still be
     * changed by any caller.
     */
    public static final ArrayList<String> allowedCountryCodes;

    static {
        ArrayList<Country> arrayList = new ArrayList<>();
        arrayList.add(new Country("DEU", "DE", "49", "DE-BE1", false));
        arrayList.add(new Country("AUT", "AT", "43", "AT-VIE", false));
        arrayList.add(new Country("CHE", "CH", "41", "CH-ZUR", false));
        arrayList.add(new Country("ITA", "IT", "39", "IT-ROM", false));
        arrayList.add(new Country("ESP", "ES", "34", "ES-BAR", false));
        arrayList.add(new Country("CZE", "CZ", "420", "", false));
        arrayList.add(new Country("AUS", "AU", "61", "AUS-MEL", false));
        arrayList.add(new Country("CAN", "CA", "1", "CAN-TO", false));
        arrayList.add(new Country("GBR", "GB", "44", "UK-LON", false));
        arrayList.add(new Country("IRL", "IE", "353", "IRL-DUB", false));
        arrayList.add(new Country("USA", "US", "1", "USA-NYC", false));
        arrayList.add(new Country("FRA", "FR", "33", "FR-PAR", false));
        arrayList.add(new Country("HUN", "HU", "36", "HU-BUD", false));
        arrayList.add(new Country("POL", "PL", "48", "POL-WAR", false));
        arrayList.add(new Country("ZAF", "ZA", "27", "ZAF-JOH", false));
        arrayList.add(new Country("IND", "IN", "91", "IN-NGE", false));
        ArrayList<String> arrayList2 = new ArrayList<>();
        arrayList2.add("ARG");
        arrayList2.add("AUS");
        arrayList2.add("AUT");
        TextHelpers.addFourToList(arrayList2, "BEL", "BRA", "CAN", "CHE");
        TextHelpers.addFourToList(arrayList2, "CHL", "COL", "CZE", "DEU");
        TextHelpers.addFourToList(arrayList2, "DNK", "ESP", "EST", "FIN");
        TextHelpers.addFourToList(arrayList2, "FRA", "GBR", "GRC", "HUN");
        TextHelpers.addFourToList(arrayList2, "IRL", "ISR", "ITA", "JPN");
        TextHelpers.addFourToList(arrayList2, "LTU", "LVA", "MEX", "NLD");
        TextHelpers.addFourToList(arrayList2, "NZL", "PER", "POL", "PRI");
        TextHelpers.addFourToList(arrayList2, "ROU", "SVK", "SVN", "SWE");
        TextHelpers.addFourToList(arrayList2, "USA", "ZAF", "IND", "KOR");
        arrayList2.add("NOR");
        arrayList2.add("MYS");
        // The list is assigned only after all 41 codes are added, and class initialization
        // guarantees every thread sees it complete.
        allowedCountryCodes = arrayList2;
    }
}
