package com.bravirio.de.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * database helper class used to create,write,read database tables
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = AppDatabaseHelper.class.getName();

    /**
     * Same lock instance as the stores, so the table maintenance here is serialized with their
     * reads and writes.
     */
    private static DbLock dbLock = DbLock.getInstance();

    /**
     * initialize this AppDatabaseHelper
     *
     * @param context the context
     * @param name the name of the database eg. bravirio_db
     * @param version the database version
     */
    public AppDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * clear contact and phone tables
     */
    public void clearTables() {

        SQLiteDatabase db;

        synchronized (dbLock) {

            db = getWritableDatabaseOrNull();

            if (db != null) {
                try {

                    // Both tables are emptied in one transaction, so a failure leaves both intact.
                    db.beginTransaction();
                    db.delete("table_contact", null, null);
                    db.delete("table_phone", null, null);
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * drop and recreate the call list table
     */
    public void recreateCallList() {

        synchronized (dbLock) {

            SQLiteDatabase db = getWritableDatabaseOrNull();

            if (db != null) {
                // Drops every call list row. The CREATE statement must stay identical to the one
                // in onCreate.
                db.execSQL("DROP TABLE IF EXISTS table_calllist");
                db.execSQL("CREATE TABLE IF NOT EXISTS table_calllist (id INTEGER PRIMARY KEY, raw_zone VARCHAR, cost DOUBLE NOT NULL, balance DOUBLE, duration INTEGER NOT NULL, duration_round INTEGER, date VARCHAR NOT NULL, number_to VARCHAR NOT NULL, number_from VARCHAR, dialin_number VARCHAR, type VARCHAR, destination_type VARCHAR, cca3 VARCHAR, tariff VARCHAR, carrier VARCHAR,isDeleted BOOLEAN); ");
                db.close();
            }
        }
    }

    /**
     * safely get writable database
     *
     * @return writable database or null
     */
    public SQLiteDatabase getWritableDatabaseOrNull() {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();
        } catch (SQLiteException e) {

            // Only SQLiteException is turned into null, and any other exception propagates.
            return null;
        }

        return db;
    }

    /**
     * add is_deleted column in sms table
     */
    public void addIsDeletedColumn() {

        synchronized (dbLock) {

            SQLiteDatabase database = getWritableDatabaseOrNull();

            if (database != null) {
                try {

                    // Fails if the column already exists. The error is caught and printed, so
                    // repeated calls change nothing.
                    database.execSQL("ALTER TABLE table_sms ADD COLUMN is_deleted TINYINT DEFAULT 0");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.close();
                }
            }
        }
    }

    /**
     * create all tables if they do not exist
     *
     * @param db the database to create tables in
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Also called from onUpgrade. IF NOT EXISTS makes it safe to rerun on existing tables.
        // Java monitors are reentrant, so taking dbLock here does not deadlock when the caller
        // already holds it.
        synchronized (dbLock) {

            db.execSQL("CREATE TABLE IF NOT EXISTS table_contact (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, is_favorite TINYINT, firstname VARCHAR, lastname VARCHAR, lookup_key VARCHAR);");

            db.execSQL("CREATE TABLE IF NOT EXISTS table_phone (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number VARCHAR, normalized_number VARCHAR, type VARCHAR, costs DOUBLE, phone_data_id INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS table_sms (id INTEGER PRIMARY KEY AUTOINCREMENT, android_sms_id INTEGER, number TEXT, normalized_number TEXT, text TEXT, date INTEGER, is_deleted TINYINT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS table_newsfeed (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL UNIQUE, date INTEGER, receive_date INTEGER, expires_in INTEGER, is_displayed TINYINT, subject VARCHAR, body VARCHAR, media_image VARCHAR, media_text VARCHAR, media_video VARCHAR, action_type VARCHAR, action_text VARCHAR, ga_pn VARCHAR, ga_ec VARCHAR, ga_ea VARCHAR, ga_el VARCHAR, ga_ev INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS table_calllist (id INTEGER PRIMARY KEY, raw_zone VARCHAR, cost DOUBLE NOT NULL, balance DOUBLE, duration INTEGER NOT NULL, duration_round INTEGER, date VARCHAR NOT NULL, number_to VARCHAR NOT NULL, number_from VARCHAR, dialin_number VARCHAR, type VARCHAR, destination_type VARCHAR, cca3 VARCHAR, tariff VARCHAR, carrier VARCHAR,isDeleted BOOLEAN); ");

        }
    }

    /**
     * drops all tables when skipping more than one version, otherwise adds the new columns; then recreates missing tables
     *
     * @param db         the database for creating tables
     * @param oldVersion the old database version
     * @param newVersion the current database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A jump of more than one version drops every table and all data. For example, 3 to 6
        // drops, and onCreate then recreates the tables empty.
        if (newVersion - oldVersion > 1) {

            db.execSQL("DROP TABLE IF EXISTS table_contact");
            db.execSQL("DROP TABLE IF EXISTS table_phone");
            db.execSQL("DROP TABLE IF EXISTS table_sms");
            db.execSQL("DROP TABLE IF EXISTS table_newsfeed");
            db.execSQL("DROP TABLE IF EXISTS table_calllist");

        } else if (newVersion > oldVersion) {

            // Only a one-step upgrade reaches this loop, because larger gaps are handled above. So
            // the loop runs once: 3 to 4 adds lookup_key, 4 to 5 adds isDeleted, and 5 to 6
            // matches no case.
            int upgradeTo = oldVersion + 1;
            /** update database and add columns ... */
            while (upgradeTo <= newVersion) {

                switch (upgradeTo) {
                    case 4:
                        db.execSQL("ALTER TABLE table_contact ADD COLUMN lookup_key VARCHAR");
                        break;
                    case 5:
                        db.execSQL("ALTER TABLE table_calllist ADD COLUMN isDeleted BOOLEAN");
                        break;
                }

                ++upgradeTo;
            }
        }

        // Recreates dropped tables and adds any table missing after an upgrade.
        onCreate(db);
    }
}
