package com.bravirio.de.database.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.bravirio.de.api.request.CountryListRequest;
import com.bravirio.de.callbacks.ActionCallback;
import com.bravirio.de.tasks2.CountriesDbTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * database helper for the countries database copied from assets
 */
public class CountryDbHelper extends SQLiteOpenHelper {

    private static final String TAG = CountryDbHelper.class.getName();

    /** no database version */
    public static final int NO_VERSION = 0;

    private final Context context;

    /**
     * initialize this CountryDbHelper
     *
     * @param context the context
     */
    public CountryDbHelper(Context context) {
        // Version 1 must stay equal to the literal checked in prepareDatabase.
        super(context, "countries.db", null, 1);
        this.context = context;
    }

    /**
     * delete the database file
     *
     * @return true if file deleted
     */
    public boolean deleteDatabaseFile() {

        boolean deleted = false;

        // Hard-coded data path, valid only while the app's package is com.bravirio.de.sip.
        String databaseFile = "/data/data/com.bravirio.de.sip/databases/" + "countries.db";

        deleted = context.deleteDatabase(databaseFile);

        return deleted;
    }

    /**
     * copy countries database file from assets to storage
     *
     * @throws IOException if exception occurs
     */
    public void copyFromAssets()
            throws IOException {

        InputStream assetsDB = context.getAssets().open("countries.db");
        try {
            String outFileName = "/data/data/com.bravirio.de.sip/databases/" + "countries.db";
            // Overwrites the whole file. The databases directory must already exist, which is why
            // prepareDatabase opens the database before copying.
            OutputStream dbOut = new FileOutputStream(outFileName);
            try {

                byte[] buffer = new byte[1024];
                int length;

                while ((length = assetsDB.read(buffer)) > 0)
                    dbOut.write(buffer, 0, length);

                dbOut.flush();
            } finally {
                dbOut.close();
            }
        } finally {
            assetsDB.close();
        }
    }

    /**
     * copy database file from assets if it is missing or outdated
     *
     * @throws Exception if exception occurs
     */
    public void prepareDatabase() throws Exception {

        boolean dbExist = true;

        /** check whether the database file can be opened */
        SQLiteDatabase checkDB = null;

        try {

            // This first open only probes whether the file exists and is readable. Any failure is
            // treated as a missing database.
            checkDB = SQLiteDatabase.openDatabase("/data/data/com.bravirio.de.sip/databases/" + "countries.db", null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {
            /** database not found */
            dbExist = false;
        } finally {
            if (checkDB != null) {
                checkDB.close();
            }
        }

        if (dbExist) {

            int databaseDbVersion = 0;

            checkDB = SQLiteDatabase.openDatabase("/data/data/com.bravirio.de.sip/databases/" + "countries.db", null, SQLiteDatabase.OPEN_READONLY);

            /** read databases version and compare to asset database version */
            databaseDbVersion = checkDB.getVersion();

            checkDB.close();

            // A version below 1, including NO_VERSION (0), means the file is outdated and gets
            // replaced from assets.
            if (1 > databaseDbVersion) {

                deleteDatabaseFile();
                /** create database */
                this.getReadableDatabase().close();

                try {
                    copyFromAssets();
                } catch (IOException ioe) {
                    throw new Exception("Error copying database");
                }
            }
        } else {

            /** create empty database */
            this.getReadableDatabase().close();

            try {
                copyFromAssets();
            } catch (IOException ioe) {
                // An Error rather than an Exception, so callers that catch Exception do not catch
                // this failure.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * close the database connection for this thread
     */
    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * load countries in a background task
     *
     * @param callback the callback called when the task is finished
     */
    public void loadCountries(final ActionCallback callback) {

        /** run the request in an AsyncTask */
        CountryListRequest getCountriesRequest = new CountryListRequest();
        // The cast requires the helper's context to be a ContextWrapper, otherwise a
        // ClassCastException is thrown.
        CountriesDbTask task = new CountriesDbTask((ContextWrapper) context, getCountriesRequest, new ActionCallback() {

            @Override
            public void onAction() {
                callback.onAction();
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });

        // Runs on the thread pool instead of AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * no tables are created here, the database is copied from assets
     *
     * @param db the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * nothing to upgrade here
     *
     * @param db         the database
     * @param oldVersion the old database version
     * @param newVersion the current database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
