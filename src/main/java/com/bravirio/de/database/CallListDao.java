/*
 * Reads, soft-deletes and stores call-list rows in the table_calllist table of the app's SQLite
 * database. Every method holds the lock from DbLock.getInstance() while it opens a fresh
 * AppDatabaseHelper connection, works on it and closes it again, so calls from different threads
 * never overlap. Saving turns server entries into rows with isDeleted set to false, and deleting
 * sets that flag to true. Loading returns the rows newest first, with each number cleaned up and
 * matched to a contact from ContactRegistry.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.DbLock;
import com.bravirio.de.json.entities.GetCallListEntry;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.ListItem;
import com.bravirio.de.utils.Logger;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CallListDao {
    /**
     * Shared monitor for all database work in this class; the other DAOs lock on the object from
     * the same DbLock.getInstance() call.
     */
    private static DbLock dbHelper = DbLock.getInstance();

    private static final String TAG = "CallListDAO";

    /**
     * Marks each given id as deleted and returns how many updates touched a row; for ids {4, 9}
     * where only 4 exists the result is 1. Returns 0 if the whole batch fails.
     */
    public static int deleteCallListEntries(Context context, ArrayList<Long> callListEntries) {
        int result = 0;
        synchronized (dbHelper) {
            // A new helper and connection is made on every call and closed in the finally block,
            // so no connection outlives the method.
            SQLiteDatabase sqLiteDatabase = new AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();
           try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.beginTransaction();
                    for (Long aLong : callListEntries) {
                        long id = aLong;
                        // The count is raised first and lowered again when the update matches no
                        // row or throws, so it ends up as the number of rows that changed.
                        result++;
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("isDeleted", true);
                            // The id is joined into the where clause; an update that matches
                            // nothing returns 0 and is logged as NOK without stopping the loop.
                            if (sqLiteDatabase.update("table_calllist",
                                    cv, "id=" + id, null) == 0) {
                                result--;
                                Logger.log(TAG, "Delete call list entry: " + id, Logger.LogLevel.NOK);
                            } else {
                                Logger.log(TAG, "Delete call list entry: " + id, Logger.LogLevel.OK);
                            }
                        } catch (Exception e) {
                            Logger.logError(TAG, "Delete call list entry: " + id, e);
                            result--;
                        }
                    }
                    // The transaction is committed even if some ids failed, because those failures
                    // were caught per id.
                    sqLiteDatabase.setTransactionSuccessful();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                // Any error outside the per-id handling, such as a null list, resets the count to
                // 0; the transaction was never marked successful, so endTransaction rolls the
                // batch back.
                result = 0;
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds a map from the column 0 value to a ListItem, in the order of the query. If two rows
     * share that value, the later row replaces the earlier one but keeps its place in the map.
     */
    public static LinkedHashMap<Long, ListItem> loadCallList(Context context) {
        LinkedHashMap<Long, ListItem> callList = new LinkedHashMap<Long, ListItem>();
        synchronized (dbHelper) {
            SQLiteDatabase sqLiteDatabase = new  AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();
            Cursor query = null;
            try {
                if (sqLiteDatabase != null) {
                    // Newest dates come first, and LinkedHashMap keeps that order for callers.
                    query = sqLiteDatabase.rawQuery("SELECT * FROM table_calllist ORDER BY date DESC",
                            null);
                    if (query != null && query.moveToFirst()) {
                        do {
                            ListItem item = new ListItem();
                            item.updatedAt = query.getLong(0);
                            query.getString(1);
                            item.weight = query.getFloat(2);
                            query.getFloat(3);
                            item.sortIndex = query.getInt(4);
                            item.level = query.getInt(5);
                            item.title = query.getString(6);
                            item.sectionName = query.getString(7);
                            query.getString(8);
                            query.getString(9);
                            item.subtitle = query.getString(10);
                            query.getString(11);
                            item.iconName = query.getString(12);
                            query.getString(13);
                            query.getString(14);
                            try {
                                // A nonzero value in column 15 marks the row to be left out; if
                                // reading it fails, the row is treated as zero and kept.
                                item.enabled = query.getInt(15) != 0;
                                query.getString(15);
                            } catch (Exception e4) {
                                item.enabled = false;
                            }
                            if (com.bravirio.de.utils.Helpers.isNotEmpty(item.sectionName)) {
                            	// Every character except digits and '+' is removed, so "(030)
                            	// 123-45" becomes "03012345".
                            	item.sectionName = item.sectionName.replaceAll("[^0-9+]", "");
                            }
                            if (com.bravirio.de.utils.Helpers.isNotEmpty(item.sectionName)) {
                                String contactNumberFormat = item.sectionName;
                                // A number that is not possible as stored is retried with a
                                // leading '+'. The '+' stays on sectionName even when the retry
                                // also fails, and then the lookup uses the stripped digits.
                                if (PhoneNumberUtils.isPossibleNumber(contactNumberFormat)) {
                                    contactNumberFormat = PhoneNumberUtils.formatNumberDefault(item.sectionName);
                                } else {
                                    item.sectionName = "+" + item.sectionName;
                                    if (PhoneNumberUtils.isPossibleNumber(item.sectionName)) {
                                        contactNumberFormat = PhoneNumberUtils.formatNumberDefault(item.sectionName);
                                    }
                                }
                                if (com.bravirio.de.utils.Helpers.isNotEmpty(contactNumberFormat)) {
                                    // On a match the contact's sortName and type are copied onto
                                    // the item; with no match both keep their defaults.
                                    Contact localContact = ContactRegistry.getInstance().findContactByNumber(contactNumberFormat);
                                    if (localContact != null) {
                                        item.tag = localContact.sortName;
                                        item.selectedIndex = localContact.type;
                                    }
                                }
                            }
                            // Only rows whose column 15 flag is zero reach the result.
                            if (!item.enabled) {
                                callList.put(item.updatedAt, item);
                            }
                        } while (query.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sqLiteDatabase != null) sqLiteDatabase.close();
                if (query != null) query.close();
            } 
        }
        // If an error happens partway through, the rows read before it are still returned.
        return callList;
    }

    /**
     * Turns server entries into rows and inserts them in one transaction, returning the number
     * inserted. A null or empty list returns 0 without opening the database.
     */
    public static int saveCallList(ArrayList<GetCallListEntry> callList, Context context) {
        ArrayList<ContentValues> cvs = new ArrayList<>();
        // When isNotEmptyList rejects the list, nothing is written and 0 is returned.
        if (com.bravirio.de.utils.Helpers.isNotEmptyList(callList)) {
            try {
                AppPreferences.getCliPrefix();
                AppPreferences.getCli();
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (GetCallListEntry entry : callList) {
                entry.getFrom();
                ContentValues cv = new ContentValues();
                cv.put("id", entry.getId());
                cv.put("raw_zone", entry.getRawZone());
                cv.put("cost", entry.getCost());
                cv.put("balance", entry.getBalance());
                cv.put("duration", entry.getDuration());
                cv.put("duration_round", entry.getDurationRound());
                cv.put("date", entry.getDate());
                cv.put("number_to", entry.getTo());
                cv.put("number_from", entry.getFrom());
                cv.put("dialin_number", entry.getDialinNumber());
                cv.put("type", entry.getType());
                cv.put("destination_type", entry.getDestinationType());
                cv.put("cca3", entry.getCca3());
                cv.put("tariff", entry.getTariff());
                cv.put("carrier", entry.getCarrier());
                // New rows start out not deleted; deleteCallListEntries later sets this flag.
                cv.put("isDeleted", false);
                cvs.add(cv);
            }
        } else {
            return 0;
        }
        int result = 0;
        synchronized (dbHelper) {
            SQLiteDatabase sqLiteDatabase = new AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();

            try {
                if (sqLiteDatabase != null) {
                    result = 0;
                    sqLiteDatabase.beginTransaction();
                    for (ContentValues cv : cvs) {
                        // Same counting as in deletion: a failed insert, whether it returns -1 or
                        // throws, takes one off, while the other rows still go in and are
                        // committed.
                        result++;
                        try {
                            if (sqLiteDatabase.insertOrThrow("table_calllist", null, cv) == -1) {
                                result--;
                            }
                        } catch (Exception e) {
                            result--;
                        }
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                }

            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
        return result;
    }

}
