/*
 * Works out a likely country for the device and loads the country list with that country first,
 * delivering it to a Handler as an EventCode.SPINNER_UPDATE message whose obj is sortedCountries.
 * doInBackground picks the country code, then reads the countries through CountryDao. If any
 * exist, it fills their names, sorts them and returns true, so onPostExecute sends the message. If
 * none exist, it starts a server load and returns false, leaving CountryLoadCallback to repeat the
 * fill and sort and send SPINNER_UPDATE or COUNTRY_ERROR. countries, sortedCountries, activity and
 * handler are package-private so that callback can share them.
 */
package com.bravirio.de.gui.tasks;

import static com.bravirio.de.utils.Helpers.logEvent;
import static com.bravirio.de.utils.Helpers.isNotEmpty;
import static com.bravirio.de.utils.Helpers.isNotEmptyList;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CountryLoader extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = CountryLoader.class.getName();
    private final TelephonyManager telephonyManager;
    private final LocationManager locationManager;
    final Activity activity;
    final Handler handler;
    private String language;
    private String countryCode;
    /**
     * Replaced by the CountryDao result in doInBackground or in CountryLoadCallback.onAction.
     */
    ArrayList<Country> countries = new ArrayList<>();
    /**
     * When either country is null or either label fails the isNotEmpty check, the pair compares as equal,
     * so those entries have no fixed place in the sort.
     */
    private final Comparator<Country> countryNameComparator = new Comparator<Country>() {
        @Override
        public int compare(Country c1, Country c2) {
            if ((c1 != null) && (c2 != null) && isNotEmpty(c1.label) && isNotEmpty(c2.label)) {
                return c1.label.compareToIgnoreCase(c2.label);
            } else {
                return 0;
            }
        }
    };

    /**
     * This same list object is the message obj, so the receiver gets the loader's own list, not a
     * copy.
     */
    ArrayList<Country> sortedCountries = new ArrayList<>();

    /**
     * Both arguments are null-checked; the telephony and location services are fetched here, on
     * the creating thread, for later use in doInBackground.
     */
    public CountryLoader(Activity activity, Handler handler) {
        this.handler = Objects.requireNonNull(handler,
                "Handler cannot be null");
        this.activity = Objects.requireNonNull(activity,
                "Activity cannot be null");
        this.telephonyManager = (TelephonyManager) activity.getSystemService(
                Context.TELEPHONY_SERVICE);
        this.locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Replaces every label with the display name of a region-only Locale built from isoCode, in
     * the default locale's language. The list is left unchanged when the isNotEmptyList check fails.
     */
    final void fillCountryNames() {
         if(isNotEmptyList(countries)) {
            Locale locale;
            for (Country country : countries) {
                // For example, isoCode "DE" with an English default locale gives the label
                // "Germany".
                locale = new Locale("", country.isoCode);
                country.label = locale.getDisplayCountry();
            }
        }
    }

    /**
     * Sorts by label, then copies the list into sortedCountries with the entry equal to
     * countryCode moved to index 0 (none moves while countryCode is null, e.g. when the guess ran
     * before the countries were loaded). Entries are appended, and sortedCountries is not cleared here.
     */
    final void sortCountries() {
        Collections.sort(countries, countryNameComparator);

        if(isNotEmptyList(countries)) {
            for (final Country country : countries) {
                if (!country.isoCode.equals(countryCode)) {
                    sortedCountries.add(country);
                } else {
                    // If several entries match countryCode, the last one encountered ends up at
                    // index 0.
                    sortedCountries.add(0, country);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            final String lang = Locale.getDefault().getISO3Language().trim().toUpperCase();
            language = "ENG";
            if (isNotEmpty(lang)) {
                switch (lang) {
                    case "DEU":
                        language = lang;
                        break;
                    case "ENG":
                        language = lang;
                        break;
                    case "ITA":
                        language = lang;
                        break;
                    case "SPA":
                        language = lang;
                        break;
                    case "FRA":
                        language = lang;
                        break;
                    case "POL":
                        language = lang;
                        break;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            language = "ENG";
        }

        String simCountryCode = null;
        try {
            // The first source is the geocoded address of the last known network location, falling
            // back to GPS; only a two-letter result is kept.
            final Geocoder gcd = new Geocoder(activity);
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc == null) {
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (loc != null) {
                final List<Address> addresses = gcd.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);
                if ((addresses != null) && (addresses.size() > 0)) {
                    // A null country code from the address throws here, and the catch below resets
                    // the code to null.
                    simCountryCode = addresses.get(0).getCountryCode().toUpperCase();
                    if(!isNotEmpty(simCountryCode) || (simCountryCode.length() != 2)) {
                        simCountryCode = null;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            simCountryCode = null;
        }

        // The second source is the SIM country, then the network country, each accepted only when
        // it is two letters long.
        if (!isNotEmpty(simCountryCode)) {
            try {
                final String simCountryIso =
                        telephonyManager.getSimCountryIso().trim();
                final String networkCountryIso =
                        telephonyManager.getNetworkCountryIso().trim();
                if (isNotEmpty(simCountryIso) && (simCountryIso.length() == 2)) {
                    simCountryCode = simCountryIso.toUpperCase();
                } else if (isNotEmpty(networkCountryIso) && (networkCountryIso.length() == 2)) {
                    simCountryCode = networkCountryIso.toUpperCase();
                } else {
                    simCountryCode = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                simCountryCode = null;
            }
            // The third source is the line number with a leading "00" and then a leading "+"
            // removed, so "+4930" becomes "4930", looked up through
            // CountryDao.getCountryByPhoneNumber.
            if (!isNotEmpty(simCountryCode)) {
                try {
                    String line1Number = telephonyManager.getLine1Number();
                    if (isNotEmpty(line1Number)) {
                        if (line1Number.startsWith("00")) {
                            line1Number = line1Number.substring(2, line1Number.length());
                        }

                        if (line1Number.startsWith("+")) {
                            line1Number = line1Number.substring(1, line1Number.length());
                        }

                        if (isNotEmpty(line1Number)) {
                            final String countryLocation = CountryDao.getCountryByPhoneNumber(
                                    activity, line1Number);
                            if (isNotEmpty(countryLocation) && countryLocation.length() == 2) {
                                simCountryCode = countryLocation.toUpperCase();
                            } else {
                                simCountryCode = null;
                            }
                        } else {
                            simCountryCode = null;
                        }
                    } else {
                        simCountryCode = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    simCountryCode = null;
                }
                // As a last resort, the default locale's three-letter country is mapped by
                // CountryDao.getTwoLetterCode, or "GB" is used when the locale has no country.
                if (!isNotEmpty(simCountryCode)) {
                    if (isNotEmpty(
                            Locale.getDefault().getISO3Country())) {
                        simCountryCode = CountryDao.getTwoLetterCode(activity,
                                Locale.getDefault().getISO3Country());
                    } else {
                        simCountryCode = "GB";
                    }
                }
            }
        }
        // Stored before the countries are read so that both the local path and the server path can
        // move this country to the front.
        countryCode = simCountryCode;

        countries = CountryDao.getCountries(activity);
        if (countries.size() != 0) {
            Bundle params1 = new Bundle();
            params1.putString("source", "local");
            logEvent("countries-loaded", params1);
            fillCountryNames();
            sortCountries();
            return true;
        } else {
            // Returns false so onPostExecute sends nothing; CountryLoadCallback sends the result
            // once the server load finishes.
            CountryDao.loadCountriesFromServer(activity, new CountryLoadCallback(this));
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread; a false result means the server path is still pending and sends
        // nothing here.
        if (result && (activity != null)) {
            handler.sendMessage(handler.obtainMessage(EventCode.SPINNER_UPDATE.ordinal(), sortedCountries));
        }
    }
}
