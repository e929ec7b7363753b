package com.bravirio.billing;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class to convert country codes.
 * 
 */
public final class CountryCodes {
    // Singleton instance
    private static CountryCodes instance;

    // Locales keyed by ISO-2 and by ISO-3 codes
    private static HashMap<String, Locale> localesByIso2;
    private static HashMap<String, Locale> localesByIso3;

    private CountryCodes() {
        // Populate lists
        this.reload();

        // Store instance
        instance = this;
    }

    public static CountryCodes getInstance() {
        return instance == null ? new CountryCodes() : instance;
    }

    /**
     * Maps an ISO-3 code to ISO-2, ignoring case: "deu" gives "DE". Null or unknown input yields
     * an empty string.
     */
    public String getCountry2(String pISO) {
        try {
            Locale tmpLocale = localesByIso3.get(pISO.toUpperCase());
            return tmpLocale.getCountry().toUpperCase();
        } catch (Exception e) {
            // Ignore bad iso-3 code parameter.
        }
        return "";
    }

    /**
     * Reverse of getCountry2: "de" gives "DEU"; empty string on null or unknown input.
     */
    public String getIso3Country(String pISO) {
        try {
            Locale tmpLocale = localesByIso2.get(pISO.toUpperCase());
            return tmpLocale.getISO3Country().toUpperCase();
        } catch (Exception e) {
            // Ignore bad iso-2 code parameter.
        }
        return "";
    }

    /**
     * Country name in the default locale's language; empty string on bad input.
     */
    public String getDisplayName(String pIso3) {
        try {
            Locale tmpLocale = localesByIso3.get(pIso3.toUpperCase());
            return tmpLocale.getDisplayCountry();
        } catch (Exception e) {
            // Ignore bad iso-3 code parameter.
        }
        return "";
    }

    public void reload() {
        String[] pCountries = Locale.getISOCountries();
        // Sized to the country count to avoid rehashing while filling.
        localesByIso2 = new HashMap<String, Locale>(pCountries.length);
        localesByIso3 = new HashMap<String, Locale>(pCountries.length);
        // Split the list into two lookup maps.
        Locale tmpLocale;
        for (String iso2 : pCountries) {
            tmpLocale = new Locale("", iso2);
            String iso3 = tmpLocale.getISO3Country().toUpperCase();
            String iso2Key = iso2.toUpperCase();
            // Add only if not already added.
            if (!localesByIso3.containsKey(iso3) && !localesByIso2.containsKey(iso2Key)) {
                localesByIso2.put(iso2Key, tmpLocale);
                localesByIso3.put(iso3, tmpLocale);
            }
        }
    }
}
