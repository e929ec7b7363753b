/*
 * Static lookups over a local SQLite country database: 2- and 3-letter codes, localized names,
 * international and extended dial codes, and exit and trunk prefixes. Every database access runs
 * inside a synchronized block on the shared dbLock. Each block builds a new CountryDbHelper, opens
 * a writable database, runs its raw queries and closes everything in a finally block. Query
 * failures are printed and turn into null, empty or default results rather than exceptions.
 * saveCountries replaces the contents of the tables that the lookups read with a JSON country list
 * in one transaction, and loadCountriesFromServer forwards the outcome of the helper's
 * loadCountries to a caller's callback.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.callbacks.ActionCallback;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CountryData;
import com.bravirio.de.database.helper.CountryDbHelper;
import com.bravirio.de.database.helper.SingletonLock;
import com.bravirio.de.model.Country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryDao {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * One lock object shared by every method below, so only one of them opens, queries or closes
     * the database at a time within the process.
     */
    private static SingletonLock dbLock = SingletonLock.getInstance();

    /**
     * Returns country_2_letter from the first Country_Codes row whose 3-letter code matches
     * exactly, or null when nothing matches, the database is null or the query throws. A null
     * context or a code that Helpers.isEmpty reports as empty throws NullPointerException before
     * the lock is taken.
     */
    public static String getTwoLetterCode(Context context, String three_letter_code) {
        String code2 = null;

        Objects.requireNonNull(context, "Context cannot be null");
        if (Helpers.isEmpty(three_letter_code)) {
            throw new NullPointerException("3 letter country code cannot be empty");
        } else {
            synchronized (dbLock) {
                SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
                Cursor mCursor = null;

                try {
                    if (dbWrite != null) {

                        // The code is bound as a parameter and compared with SQLite's default
                        // case-sensitive equality, so "DEU" does not match a stored "deu".
                        mCursor = dbWrite.rawQuery("SELECT country_2_letter FROM Country_Codes "
                                + "WHERE country_3_letter =?", new String[]{ three_letter_code });
                        // moveToFirst is false on an empty result, which leaves code2 null.
                        if (mCursor != null && mCursor.moveToFirst()) {
                            code2 = mCursor.getString(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dbWrite != null) {
                        dbWrite.close();
                    }

                    if (mCursor != null) {
                        mCursor.close();
                    }
                }
            }

            return code2;
        }
    }

    /**
     * Maps each extended dial code to its 3-letter country code, and the LinkedHashMap keeps the
     * query's order for iteration. If an extended code appears twice, the later row's country
     * overwrites the value while the key keeps its first position. The result is empty when the
     * table has no rows or anything fails.
     */
    public static LinkedHashMap<String, String> getDialcodeMap(Context context) {
        LinkedHashMap<String, String> dialcodeMap = new LinkedHashMap<>();
        synchronized (dbLock) {
            SQLiteDatabase dbWrite = null;
            Cursor mCursor = null;

            try {
                // Opening the database inside the try means a failure to open is printed and
                // yields an empty map instead of propagating.
                dbWrite = new CountryDbHelper(context).getWritableDatabase();
                if (dbWrite != null) {

                    // Numeric descending order puts longer codes first where a text sort would
                    // not: "49", "7", "1" as integers, against "7", "49", "1" as text.
                    mCursor = dbWrite.rawQuery("SELECT extended_dialcode, country_3_letter " +
                            "FROM Country_Dialcodes " +
                            "ORDER BY CAST(extended_dialcode AS INTEGER) DESC", null);
                    if (mCursor != null && mCursor.moveToFirst()) {
                        do {
                            dialcodeMap.put(mCursor.getString(0), mCursor.getString(1));
                        } while (mCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbWrite != null) {
                    dbWrite.close();
                }

                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return dialcodeMap;
    }

    /**
     * Unlike the other lookups, this one has no explicit context null check. The result is null
     * when the Helpers.isNotEmpty check fails, no row matches or the query throws.
     */
    public static String getCountryByDialcode(Context context, String dialcode) {
        String country = null;

        if (Helpers.isEmpty(dialcode)) {
            throw new NullPointerException("Dialcode cannot be empty");
        } else {
            if (Helpers.isNotEmpty(dialcode)) {
                synchronized (dbLock) {
                    SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
                    Cursor mCursor = null;

                    try {
                        if (dbWrite != null) {

                            // The match is an exact string comparison with international_dialcode,
                            // so the argument has to be in the same format as the stored dial_code
                            // values.
                            mCursor = dbWrite.rawQuery("SELECT country_3_letter "
                                    + "FROM Country_Dialcodes "
                                    + "WHERE international_dialcode = ?", new String[]{ dialcode });
                            if (mCursor != null && mCursor.moveToFirst()) {
                                country = mCursor.getString(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dbWrite != null) {
                            dbWrite.close();
                        }

                        if (mCursor != null) {
                            mCursor.close();
                        }
                    }
                }
            }

            return country;
        }
    }

    /**
     * Returns a map with the keys "exit_code" and "trunk_code", each holding every stored value
     * for the country as a String array. A null context or a code that Helpers.isEmpty reports as
     * empty throws NullPointerException.
     */
    public static HashMap<String, String[]> getExitAndTrunkCodes(Context context,
                                                            String three_letter_code) {
        String[] exitCodes;
        String[] trunkCodes;
        Objects.requireNonNull(context, "Context cannot be null");
        if (Helpers.isEmpty(three_letter_code)) {
            throw new NullPointerException("3 letter country code cannot be empty");
        } else {
            HashMap<String, String[]> map = new HashMap<>();

            trunkCodes = null;
            exitCodes = null;

            if (Helpers.isNotEmpty(three_letter_code)) {
                synchronized (dbLock) {
                    SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
                    Cursor mCursor = null;

                    try {
                        if (dbWrite != null) {

                            mCursor = dbWrite.rawQuery("SELECT exit_dialcode "
                                    + "FROM Country_Exit_Dialcode "
                                    + "WHERE country_3_letter = ?", new String[]{ three_letter_code });

                            if (mCursor != null) {
                                // The array is sized by the row count, so the index i in the loop
                                // below stays within bounds.
                                exitCodes = new String[mCursor.getCount()];
                                if (mCursor.moveToFirst()) {
                                    int i = 0;
                                    do {
                                        exitCodes[i++] = mCursor.getString(0);
                                    } while (mCursor.moveToNext());
                                }
                                // The first cursor is closed here because mCursor is reassigned
                                // next, and the finally block only closes the cursor it holds
                                // last.
                                mCursor.close();
                            }
                            // sqlEscapeString wraps the value in single quotes and doubles any
                            // quote inside it, so an input such as O'X becomes 'O''X' in the SQL
                            // text.
                            mCursor = dbWrite.rawQuery("SELECT country_name "
                                    + "FROM Country_Trunk_Code where country_3_letter=" + DatabaseUtils.sqlEscapeString(three_letter_code), null);
                            if (mCursor != null) {

                                trunkCodes = new String[mCursor.getCount()];

                                if (mCursor.moveToFirst()) {
                                    int i = 0;
                                    do {
                                        trunkCodes[i++] = mCursor.getString(0);
                                    } while (mCursor.moveToNext());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dbWrite != null) {
                            dbWrite.close();
                        }

                        if (mCursor != null) {
                            mCursor.close();
                        }
                    }
                }
            }

            // Add default values if null or empty
            if (exitCodes == null || exitCodes.length <= 0) {
                exitCodes = new String[]{"00"};
            }

            // Each array falls back on its own. If the exit query returns rows and the trunk query
            // then throws, exitCodes keeps those rows and only trunkCodes becomes {"0"}.
            if (trunkCodes == null || trunkCodes.length <= 0) {
                trunkCodes = new String[]{"0"};
            }

            // Callers read the results by these two literal keys.
            map.put("exit_code", exitCodes);
            map.put("trunk_code", trunkCodes);

            return map;
        }
    }

    /**
     * Lists the countries that have a German ('DEU') name row and a Country_Codes row, sorted by
     * name. The inner join drops names without a code row, and unlike getCountries no
     * allowedCountryCodes filter is applied. Each Country is built from the 3-letter and 2-letter
     * codes with the fixed arguments shown, and its label is then set from the name column.
     */
    public static ArrayList<Country> getGermanCountries(Context context) {
        Objects.requireNonNull(context, "Context cannot be null");
        ArrayList<Country> countries = new ArrayList<>();
        synchronized (dbLock) {
            SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
            Cursor mCursor = null;

            try {
                if (dbWrite != null) {
                    mCursor = dbWrite.rawQuery(

                            "SELECT country_name, country_2_letter, Country_Names.country_3_letter, language_3_letter "
                            + "FROM Country_Names JOIN "
                            + "Country_Codes ON Country_Names.country_3_letter = Country_Codes.country_3_letter "
                            + "WHERE language_3_letter = 'DEU' ORDER BY Country_Names.country_name ASC", null);
                    if (mCursor != null && mCursor.moveToFirst()) {
                        do {
                            Country country = new Country(mCursor.getString(2),
                                    mCursor.getString(1), "11", null, false);
                            country.label = mCursor.getString(0);

                            countries.add(country);
                        } while (mCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbWrite != null) {
                    dbWrite.close();
                }

                if (mCursor != null) {
                    mCursor.close();
                }
            }

            return countries;
        }
    }

    /**
     * Returns the 2-letter code, unlike getCountryByDialcode, which returns the 3-letter code. It
     * is null when no dial code is a prefix of the number or the query fails. A null context or a
     * number that Helpers.isEmpty reports as empty throws NullPointerException.
     */
    public static String getCountryByPhoneNumber(Context context, String phoneNumber) {
        String country = null;
        Objects.requireNonNull(context, "Context cannot be null");
        if (Helpers.isEmpty(phoneNumber)) {
            throw new NullPointerException("Phone number cannot be empty");
        } else {
            if (Helpers.isNotEmpty(phoneNumber)) {
                synchronized (dbLock) {
                    SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
                    Cursor mCursor = null;

                    try {
                        if (dbWrite != null) {
                            // The pattern is each row's extended dial code followed by the %
                            // wildcard, so a row matches when its code is a prefix of the number.
                            // For "4930123" with stored codes "4" and "49", both match, and
                            // ordering by length picks "49".
                            String sql = "SELECT country_2_letter FROM Country_Dialcodes "
                                    + "WHERE ? LIKE extended_dialcode || '%' "
                                    + "ORDER BY length(extended_dialcode) DESC LIMIT 1";
                            mCursor = dbWrite.rawQuery(sql, new String[]{ phoneNumber });
                            if (mCursor != null && mCursor.moveToFirst()) {
                                country = mCursor.getString(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dbWrite != null) {
                            dbWrite.close();
                        }

                        if (mCursor != null) {
                            mCursor.close();
                        }
                    }
                }
            }

            return country;
        }
    }

    /**
     * Lists the allowed countries with names in the app language, sorted by name. The left outer
     * joins keep a name even when its code or dial code row is missing, and readCountry then drops
     * that row. A country with two different dial codes produces two distinct rows and can appear
     * twice.
     */
    public static ArrayList<Country> getCountries(Context context) {
        Objects.requireNonNull(context, "Context cannot be null");
        // The preference value is upper-cased before the comparison, so "deu" counts as DEU.
        String language = AppPreferences.getLanguage3LetterCode().toUpperCase();
        // The empty branch keeps one of the five supported languages, and anything else, such as
        // "POR", becomes ENG. The value that reaches the query is therefore always one of these
        // five constants.
        if ("DEU".equals(language) || "ENG".equals(language) || "FRA".equals(language)
                || "ITA".equals(language) || "SPA".equals(language)) {
        } else {
            language = "ENG";
        }
        ArrayList<Country> countries = new ArrayList<>();
        synchronized (dbLock) {
            SQLiteDatabase dbWrite = new CountryDbHelper(context).getWritableDatabase();
            Cursor mCursor = null;

            try {
                if (dbWrite != null) {

                    mCursor = dbWrite.rawQuery("SELECT DISTINCT Country_Names.country_3_letter, "
                            + "Country_Codes.country_2_letter, "
                            + "Country_Names.country_name, "
                            + "Country_Dialcodes.international_dialcode, mcc.newsletter "
                            + "FROM Country_Names "
                            + "LEFT OUTER JOIN Country_Dialcodes ON Country_Dialcodes.country_3_letter=Country_Names.country_3_letter "
                            + "LEFT OUTER JOIN Country_Codes ON Country_Codes.country_3_letter=Country_Names.country_3_letter "
                            + "LEFT OUTER JOIN mcc ON mcc.country_iso3=Country_Codes.country_3_letter "
                            + "WHERE language_3_letter = '" + language + "' ORDER BY Country_Names.country_name ASC", null);

                    if (mCursor != null && mCursor.moveToFirst()) {
                        do {
                            // readCountry returns null for rows it rejects, and those rows are
                            // skipped.
                            Country country = readCountry(mCursor);
                            if (country != null) {
                                countries.add(country);
                            }
                        } while (mCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbWrite != null) {
                    dbWrite.close();
                }

                if (mCursor != null) {
                    mCursor.close();
                }
            }

            return countries;
        }
    }

    /**
     * Expects the column order of the getCountries query: 3-letter code, 2-letter code, name,
     * dialcode, newsletter. A row is kept only if all four of the first columns pass the Helpers.isEmpty
     * check and the upper-cased 3-letter code is in CountryData.allowedCountryCodes.
     */
    private static Country readCountry(Cursor cursor) {
        Country country = null;

        if (!Helpers.isEmpty(cursor.getString(0)) && !Helpers.isEmpty(cursor.getString(1)) &&
                !Helpers.isEmpty(cursor.getString(2)) && !Helpers.isEmpty(cursor.getString(3))) {

            // Only the comparison is upper-cased, so country.code keeps the case stored in the
            // table.
            if (CountryData.allowedCountryCodes.contains(cursor.getString(0).toUpperCase())) {
                country = new Country();
                country.code = cursor.getString(0);
                country.isoCode = cursor.getString(1);
                country.label = cursor.getString(2);
                country.dialCode = cursor.getString(3);
                cursor.getInt(4);
            }
        }

        return country;
    }

    /**
     * Stores the GET /countrydb list (cca2, cca3, name, dial_code, exit_code, trunk_code) in the countries database, in
     * the tables the queries above read, replacing what was there. The name is stored for each
     * language getCountries asks for.
     */
    public static void saveCountries(Context context, String json) throws Exception {
        // The JSON is parsed before the lock is taken and the database opened, so malformed input
        // throws without touching the stored data.
        JSONArray list = new JSONArray(json);
        synchronized (dbLock) {
            SQLiteDatabase db = new CountryDbHelper(context).getWritableDatabase();
            try {
                // The deletes and inserts commit together. Any exception, such as a missing cca3,
                // cca2, dial_code or name key, skips setTransactionSuccessful, so endTransaction
                // rolls everything back, the old rows stay and the exception reaches the caller.
                db.beginTransaction();
                // The tables are created if absent so that the delete loop and the inserts also
                // work on an empty database.
                db.execSQL("CREATE TABLE IF NOT EXISTS Country_Names (country_3_letter TEXT, country_name TEXT, language_3_letter TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Country_Codes (country_3_letter TEXT, country_2_letter TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Country_Dialcodes (country_3_letter TEXT, country_2_letter TEXT, international_dialcode TEXT, extended_dialcode TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS mcc (country_iso3 TEXT, newsletter INTEGER)");
                // getExitAndTrunkCodes reads the trunk code from the column country_name.
                db.execSQL("CREATE TABLE IF NOT EXISTS Country_Exit_Dialcode (country_3_letter TEXT, exit_dialcode TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Country_Trunk_Code (country_3_letter TEXT, country_name TEXT)");
                // Empties every table the lookups read, so the result reflects only this list.
                for (String table : new String[] {"Country_Names", "Country_Codes", "Country_Dialcodes", "mcc",
                        "Country_Exit_Dialcode", "Country_Trunk_Code"}) {
                    db.delete(table, null, null);
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    String cca3 = c.getString("cca3"), cca2 = c.getString("cca2"), dial = c.getString("dial_code");
                    // The same name is written once for each of the five languages getCountries
                    // can choose, so that query finds a row whichever language is active.
                    for (String language : new String[] {"DEU", "ENG", "FRA", "ITA", "SPA"}) {
                        ContentValues name = new ContentValues();
                        name.put("country_3_letter", cca3);
                        name.put("country_name", c.getString("name"));
                        name.put("language_3_letter", language);
                        db.insert("Country_Names", null, name);
                    }
                    ContentValues code = new ContentValues();
                    code.put("country_3_letter", cca3);
                    code.put("country_2_letter", cca2);
                    db.insert("Country_Codes", null, code);
                    ContentValues dialcode = new ContentValues();
                    dialcode.put("country_3_letter", cca3);
                    dialcode.put("country_2_letter", cca2);
                    dialcode.put("international_dialcode", dial);
                    // The extended code is the same string as the international code, so the
                    // prefix lookup, the dial code map and the exact lookup all compare the same
                    // value.
                    dialcode.put("extended_dialcode", dial);
                    db.insert("Country_Dialcodes", null, dialcode);
                    ContentValues mcc = new ContentValues();
                    mcc.put("country_iso3", cca3);
                    // Every country gets a newsletter value of 0.
                    mcc.put("newsletter", 0);
                    db.insert("mcc", null, mcc);
                    // isNull is true both for a missing key and for a JSON null, and such
                    // countries get no row here. getExitAndTrunkCodes then returns its default
                    // "00" for them, and the trunk check below works the same way with the default
                    // "0".
                    if (!c.isNull("exit_code")) {
                        ContentValues exit = new ContentValues();
                        exit.put("country_3_letter", cca3);
                        exit.put("exit_dialcode", c.getString("exit_code"));
                        db.insert("Country_Exit_Dialcode", null, exit);
                    }
                    if (!c.isNull("trunk_code")) {
                        ContentValues trunk = new ContentValues();
                        trunk.put("country_3_letter", cca3);
                        trunk.put("country_name", c.getString("trunk_code"));
                        db.insert("Country_Trunk_Code", null, trunk);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // endTransaction must run before close, and it is in finally so an aborted
                // transaction is still ended.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Passes each outcome of CountryDbHelper.loadCountries on to the given callback unchanged,
     * onAction as onAction and onError with the same exception. It takes no lock and does no null
     * check of its own.
     */
    public static void loadCountriesFromServer(Context context, ActionCallback callback) {
        new CountryDbHelper(context).loadCountries(new ActionCallback() {
            @Override
            public void onAction() {
                callback.onAction();
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }
}
