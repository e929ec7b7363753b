/*
 * Formats the number and, when the result is non-empty, looks up its country in the country
 * database. doInBackground returns false on every path. On the main thread, onPostExecute flushes
 * analytics and, when the action equals "Success" ignoring case, clears the IS_FIRST_CALL
 * preference if it is set. The category argument must be non-null but is not kept.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.facebook.appevents.AppEventsLogger;
import com.bravirio.de.database.helper.CountryDbHelper;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.util.Objects;

public class SendGaCallTask extends AsyncTask<Void, Void, Boolean>
{
    private final Context context;
    private final String number;
    private final String action;
    
    public SendGaCallTask(Context context, 
                          String number, 
                          String category, 
                          String action)
    {
        Objects.requireNonNull(context, 
            "Cannot create SendGaCall with an context that is NULL!");
        Objects.requireNonNull(number, 
            "Cannot create SendGaCall with an number that is NULL!");
        Objects.requireNonNull(action, 
            "Cannot create SendGaCall with an action that is NULL!");
        Objects.requireNonNull(category, 
            "Cannot create SendGaCall with an category that is NULL!");
        this.context = context;
        this.action = action;
        this.number = number;
    }
    
    @Override
    protected Boolean doInBackground(Void...arg0)
    {
        String sNumber = PhoneNumberUtils.formatNumberDefault(number);
        
        if ( Helpers.isNotEmpty(sNumber) )
        {
            // Look up the ISO3 country code of the number; the result is not used.
            Objects.requireNonNull(context, "Context cannot be null");
            if (Helpers.isEmpty(sNumber))
                throw new NullPointerException("Normalized number cannot be null");
            SQLiteDatabase db = new CountryDbHelper(context).getWritableDatabase();
            Cursor cursor = null;
            if (db != null)
            {
                try
                {
                    // substr takes as many leading characters of the number as each dial code has,
                    // so a row matches when its code is a prefix of the number. If the codes "4"
                    // and "49" both match "4915", ordering by length descending with LIMIT 1 picks
                    // "49".
                    cursor = db.rawQuery("SELECT country_3_letter FROM Country_Dialcodes WHERE extended_dialcode = substr(?, 1, length(extended_dialcode)) ORDER BY length(extended_dialcode) DESC LIMIT 1",
                            new String[] { sNumber });
                    if (cursor != null && cursor.moveToFirst())
                    {
                        cursor.getString(0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Closes the database and then any open cursor, whether the query succeeded or
                    // threw.
                    db.close();
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        
        // onPostExecute does not read this result.
        return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        Helpers.flushAnalytics();
        
        if (Helpers.isNotEmpty(action) && action.equalsIgnoreCase("Success"))
        {
        	if( AppEventsLogger.newLogger(context) != null )
        	{
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	            // A missing key reads as false, so the flag is written only when it is currently
	            // true; apply saves it asynchronously.
	            if( prefs.getBoolean("IS_FIRST_CALL", false) )
	            {
	    		    prefs.edit().putBoolean("IS_FIRST_CALL", false).apply();
	            }
        	}
        }
    }
}
