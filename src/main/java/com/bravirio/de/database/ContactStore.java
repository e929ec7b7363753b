/*
 * Reads and writes phone-number rows of table_phone in bravirio_db, and maps each stored number
 * back to its contact. Each method opens a fresh AppDatabaseHelper inside a block synchronized on
 * the shared DbLock, does its work, and closes the database before leaving that block.
 * savePhoneNumbers first flattens each contact's phones into ContentValues, then inserts them all
 * in one transaction. findContactId and getPhonesByContact read those rows back, by
 * normalized_number and by contact_id. getPhonesByContact also gives each number a country code,
 * using the dial-code map from CountryDao and the exit codes from AppPreferences.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.DbLock;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.utils.PhoneNumberUtils;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * contact store used to read/write from/to database
 */
public class ContactStore {

    /**
     * The same DbLock instance is shared by every store and AppDatabaseHelper, so all access to
     * bravirio_db in these classes runs one at a time.
     */
    private static DbLock dbLock = DbLock.getInstance();

    /**
     * return contactId on given phoneNumber, -1 on none found
     *
     * @param context this context
     * @param phoneNumber the phone number to lookup the contact id
     * @return contact id or -1
     */
    public static int findContactId(Context context, String phoneNumber) {

        // Stays -1 when phoneNumber is null or empty, when the database can't be opened, when the
        // query throws, or when no row matches.
        int contactIdFound = -1;

        if (Helpers.isNotEmpty(phoneNumber)) {
            AppDatabaseHelper databaseHelper;
            SQLiteDatabase database = null;
            Cursor cursor = null;

            synchronized (dbLock) {

                // Every store opens bravirio_db with version 6. A different number would make
                // SQLiteOpenHelper run onUpgrade, or fail on a downgrade.
                databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
                database = databaseHelper.getReadableDatabase();

                try {

                    if (database != null) {

                        String where = "normalized_number = ?";

                        String[] columns = {"contact_id"};

                        // The match is exact on normalized_number, so the caller must pass the
                        // number in the form savePhoneNumbers stores, the output of
                        // PhoneNumberUtils.formatNumberDefault; a number in any other form finds
                        // no row.
                        cursor = database.query("table_phone", columns, where, new String[]{phoneNumber}, null, null, null);

                        if (cursor != null) {

                            // When several rows share the number, only the first row the query
                            // returns is used. No ORDER BY is given, so SQLite decides which
                            // contact that is.
                            if (cursor.moveToFirst()) {
                                contactIdFound = cursor.getInt(0);
                            }
                            cursor.close();
                            // Setting cursor to null keeps the finally block from closing it a
                            // second time.
                            cursor = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (database != null) {
                        database.close();
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return contactIdFound;
    }

    /**
     * save and override phone numbers for all Contacts in the given contacts list
     *
     * @param context this context
     * @param contacts all contacts to save with phone numbers
     */
    public static void savePhoneNumbers(Context context, SparseArrayCompat<Contact> contacts) {

        // An empty array skips building the values and opening the database, so nothing is
        // written.
        if (contacts.size() > 0) {

            ArrayList<ContentValues> phoneNumberValues = new ArrayList<ContentValues>();

            if (contacts.size() > 0) {

                for (int i = 0; i < contacts.size(); i++) {

                    Contact contact = contacts.valueAt(i);

                    if (contact != null) {

                        ArrayList<PhoneNumber> phoneNumbers = contact.phones;

                        if (Helpers.isNotEmptyList(phoneNumbers)) {

                            ContentValues values;

                            for (int j = 0; j < phoneNumbers.size(); j++) {

                                values = new ContentValues();

                                // rawNumber must be non-null for each phone, because trim() is
                                // called on it here and below. A null throws outside any try and
                                // stops the whole save.
                                values.put("number", phoneNumbers.get(j).rawNumber.trim());

                                // This stored value is what findContactId later matches against,
                                // and what getPhonesByContact tests against dial-code prefixes.
                                String mergedNormalizedNumber = PhoneNumberUtils.formatNumberDefault(phoneNumbers.get(j).rawNumber.trim());
                                values.put("normalized_number", mergedNormalizedNumber);

                                values.put("type", phoneNumbers.get(j).label);

                                // contact_id is filled from contact.type, and getPhonesByContact
                                // groups the read-back rows by this value.
                                values.put("contact_id", contact.type);

                                // priority is stored as phone_data_id and is read back into
                                // priority from column 6 in getPhonesByContact.
                                values.put("phone_data_id", phoneNumbers.get(j).priority);

                                phoneNumberValues.add(values);
                            }
                        }
                    }
                }
            }

            /** save all phone numbers in database */
            synchronized (dbLock) {

                AppDatabaseHelper databaseHelper;
                SQLiteDatabase database = null;

                databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
                // If the database can't be opened for writing, this is null and the collected
                // values are dropped without any error.
                database = databaseHelper.getWritableDatabaseOrNull();

                try {

                    if (database != null) {

                        // One transaction covers all rows: if anything throws,
                        // setTransactionSuccessful is skipped and endTransaction in finally rolls
                        // every insert back. Rows already in table_phone are not removed here, so
                        // saving the same contacts twice stores their numbers twice;
                        // AppDatabaseHelper.clearTables empties the table.
                        database.beginTransaction();

                        for (ContentValues phoneNumberInsertValues : phoneNumberValues) {
                            // insert returns -1 for a row it can't store instead of throwing, so
                            // that row is left out while the rest still commit.
                            database.insert("table_phone", null, phoneNumberInsertValues);
                        }

                        database.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (database != null) {
                        database.endTransaction();
                        database.close();
                    }
                }
            }
        }
    }

    /**
     * get all phone numbers grouped by contact_id
     *
     * @param context this context
     * @return phone numbers SparseArays as list by contact id
     */
    public static SparseArray<ArrayList<PhoneNumber>> getPhonesByContact(Context context) {

        ArrayList<PhoneNumber> phones;

        // Keyed by contact_id. Each list keeps the ascending id order of the query, so numbers
        // appear in the order they were inserted.
        SparseArray<ArrayList<PhoneNumber>> contactPhones = new SparseArray<ArrayList<PhoneNumber>>();

        /** get dialcode list */
        LinkedHashMap<String, String> dialcodeList = CountryDao.getDialcodeMap(context);

        /** read database */
        synchronized (dbLock) {

            AppDatabaseHelper databaseHelper;
            SQLiteDatabase database = null;
            Cursor cursor = null;

            databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
            database = databaseHelper.getReadableDatabase();

            try {

                if (database != null) {

                    // A null column list returns every column of table_phone in the order onCreate
                    // declares them: id, contact_id, number, normalized_number, type, costs,
                    // phone_data_id. The indexes read below depend on that order.
                    cursor = database.query("table_phone", null, null, null, null, null, "id ASC");

                    if (cursor != null) {

                        if (cursor.moveToFirst()) {

                            do {

                                // Column 1 is contact_id, column 2 the raw number and column 3 the
                                // normalized number.
                                int contactId = cursor.getInt(1);
                                String dialin_number = cursor.getString(2);
                                String mergedNumber = cursor.getString(3);

                                // Rows missing either the raw or the normalized number are skipped
                                // and never reach the result.
                                if ((!Helpers.isEmpty(dialin_number)) && (!Helpers.isEmpty(mergedNumber))) {

                                    PhoneNumber phoneNumber = new PhoneNumber();

                                    // kind carries the contact id, which is also the key of the
                                    // group the number is added to.
                                    phoneNumber.kind = contactId;
                                    phoneNumber.rawNumber = dialin_number;
                                    phoneNumber.number = mergedNumber;

                                    phoneNumber.label = cursor.getString(4);
                                    // Column 4 is type, used as the label, and column 6 is
                                    // phone_data_id; column 5, costs, is not read.
                                    phoneNumber.priority = cursor.getInt(6);

                                    /** default country, replaced below for international numbers */
                                    phoneNumber.countryCode = AppPreferences.getCountry3LetterCode();

                                    boolean isInternationalNumber = false;

                                        // A raw number counts as international when it starts with
                                        // any exit code from AppPreferences or with a plus sign;
                                        // only then is the country looked up.
                                        for (String exitCode : AppPreferences.getExitCodes()) {
                                            if (dialin_number.startsWith(exitCode)) {
                                                isInternationalNumber = true;
                                                break;
                                            }
                                        }

                                        if (dialin_number.startsWith("+") ||
                                                isInternationalNumber) {

                                            // Prefixes are tested against the normalized number in
                                            // the map's insertion order, and the first match wins.
                                            // With keys "4" before "49", the shorter key would be
                                            // chosen. With no match, the default country stays.
                                            Iterator<String> dialcode = dialcodeList.keySet().iterator();

                                            while (dialcode.hasNext()) {
                                                String key = dialcode.next();
                                                if (mergedNumber.startsWith(key)) {
                                                    phoneNumber.countryCode = dialcodeList.get(key);
                                                    break;
                                                }
                                            }
                                        }

                                        // Creates the list when the first number for a contact id
                                        // is seen.
                                        if (contactPhones.get(contactId) == null) {
                                            contactPhones.put(contactId, new ArrayList<PhoneNumber>());
                                        }

                                    contactPhones.get(contactId).add(phoneNumber);
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (database != null) {
                    database.close();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactPhones;
    }
}
