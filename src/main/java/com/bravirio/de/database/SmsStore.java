/*
 * Stores SMS messages in table_sms of bravirio_db and reads them back grouped by normalized
 * number, carrying each message in a Section object. The Section fields hold the table columns:
 * updatedAt is the row id, expiresAt the android_sms_id, title the number, description the
 * normalized number, sectionName the text and createdAt the date. getSmsByNumber marks every
 * section it returns as collapsed, and saveSmsList uses that flag to tell rows already in the
 * table from new ones. Each method opens its own AppDatabaseHelper under the shared DbLock and
 * closes the database before leaving the lock.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.DbLock;
import com.bravirio.de.model.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * sms store used to read/write from/to database
 */
public class SmsStore {

    /**
     * This is the same DbLock instance that ContactStore and AppDatabaseHelper lock on, so these
     * methods never run at the same time as the locked code in those classes.
     */
    private static DbLock dbLock = DbLock.getInstance();

    /**
     * return all sms by key, while key is the normalized phone number
     *
     * @param context this context
     * @return all sms by key
     */
    public static LinkedHashMap<String, ArrayList<Section>> getSmsByNumber(Context context) {

        // Rows arrive sorted by date ascending, so the LinkedHashMap keeps keys in the order of
        // each number's oldest message, and each list is in date order too.
        LinkedHashMap<String, ArrayList<Section>> chat = new LinkedHashMap<String, ArrayList<Section>>();

        synchronized (dbLock) {

            AppDatabaseHelper databaseHelper;
            SQLiteDatabase database = null;
            Cursor cursor = null;

            databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
            // getWritableDatabase is called before the try, so a failure to open the database
            // propagates to the caller instead of returning an empty map.
            database = databaseHelper.getWritableDatabase();

            try {

                if (database != null) {

                    // SELECT * returns columns in onCreate order: id, android_sms_id, number,
                    // normalized_number, text, date, is_deleted. The indexes below depend on that
                    // order.
                    cursor = database.rawQuery("SELECT * FROM table_sms ORDER BY date ASC", null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            do {
                                Section section = new Section();
                                // Column 0 is the row id; saveSmsList later uses it to pick the
                                // row to update.
                                section.updatedAt = cursor.getLong(0);
                                section.expiresAt = cursor.getLong(1);
                                section.title = cursor.getString(2);
                                section.description = cursor.getString(3);
                                section.sectionName = cursor.getString(4);
                                section.createdAt = cursor.getLong(5);
                                // Deleted rows are still returned.
                                section.deleted = (cursor.getInt(6) != 0);
                                section.rowCount = 2;
                                // collapsed = true marks the section as read from table_sms, and
                                // saveSmsList relies on it to update the row rather than insert a
                                // new one.
                                section.collapsed = true;

                                // Groups by normalized number. A null normalized_number is a valid
                                // LinkedHashMap key, so all such rows share one group.
                                if (chat.containsKey(section.description)) {
                                    chat.get(section.description).add(section);
                                } else {
                                    ArrayList<Section> ret = new ArrayList<Section>();
                                    ret.add(section);
                                    chat.put(section.description, ret);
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

        return chat;
    }

    /**
     * save sms in database and return database id of item
     *
     * @param context this context
     * @param item the item to save into database
     * @return database id of the inserted row or -1
     */
    public static long insertSms(Context context, Section item) {

        // Stays -1 when item is null, when the insert fails or when it throws; otherwise it is the
        // new row id.
        long insertId = -1;

        if (item != null) {

            ContentValues value = new ContentValues();

            value.put("number", item.title);
            value.put("date", item.createdAt);
            value.put("text", item.sectionName);
            value.put("android_sms_id", item.expiresAt);
            value.put("normalized_number", item.description);
            // New rows start as not deleted; saveSmsList uses the same column layout but writes 1
            // here.
            value.put("is_deleted", 0);

            synchronized (dbLock) {

                AppDatabaseHelper databaseHelper;
                SQLiteDatabase database = null;

                databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
                database = databaseHelper.getWritableDatabase();

                try {

                    if (database != null) {
                        insertId = database.insert("table_sms", null, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (database != null) {
                        database.close();
                    }
                }
            }
        }

        return insertId;
    }

    /**
     * save given list<> of sms in batch, marked as deleted
     *
     * @param context this context
     * @param smsList list of sms to save
     */
    public static void saveSmsList(Context context, ArrayList<Section> smsList) {

        ArrayList<ContentValues> insert_chat = new ArrayList<ContentValues>();
        ArrayList<ContentValues> update_chat = new ArrayList<ContentValues>();
        ArrayList<Section> delete_chat = new ArrayList<Section>();

        // Every message is written with is_deleted = 1 and sorted into a list according to whether
        // it came from the table and whether it has an Android id.
        for (Section section : smsList) {

            ContentValues value = new ContentValues();

            value.put("number", section.title);
            value.put("date", section.createdAt);
            value.put("text", section.sectionName);
            value.put("android_sms_id", section.expiresAt);
            value.put("normalized_number", section.description);
            value.put("is_deleted", 1);

            // Example: a section from getSmsByNumber with row id 12 becomes an update of row 12,
            // with its other columns overwritten by the section's current values.
            if (section.collapsed) {

                /** this sms item was read from table_sms, update its row */
                value.put("id", section.updatedAt);
                update_chat.add(value);

            } else {

                // expiresAt holds android_sms_id. A value below 0 means the message has no Android
                // id, and such a section is neither inserted nor updated.
                if (section.expiresAt > -1) {

                    /** it has an android sms id, insert it */
                    insert_chat.add(value);

                } else {

                    /** it has no android sms id and is not stored */
                    delete_chat.add(section);
                }
            }
        }

        synchronized (dbLock) {

            AppDatabaseHelper databaseHelper;
            SQLiteDatabase database = null;

            databaseHelper = new AppDatabaseHelper(context, "bravirio_db", 6);
            database = databaseHelper.getWritableDatabase();

            try {

                if (database != null) {

                    // Inserts and updates commit together. An exception skips
                    // setTransactionSuccessful, so endTransaction rolls all of them back.
                    database.beginTransaction();

                    for (ContentValues value : insert_chat) {
                        database.insert("table_sms", null, value);
                    }

                    for (ContentValues value : update_chat) {
                        // The id kept in the values selects the row, and it is also written back,
                        // which sets the row's id to its current value.
                        database.update("table_sms", value, "id = ?", new String[] {String.valueOf(value.get("id"))});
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
