/*
 * Logs the user out on a background thread. It clears the default preferences, deletes the main
 * database and the country database, removes the SIP keys, logs out of the Facebook LoginManager,
 * reloads AppPreferences, and resets the analytics tracker and bonus store. The handler gets
 * message 115 when all three clears or deletions succeeded and 116 otherwise.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.login.LoginManager;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.CountryDbHelper;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.BonusStore;

/**
 * Removes all saved data and preferences.
 */

public class LogoutTask extends AsyncTask<Void, Void, Boolean>
{
    final private Context context;

    final private Handler handler;
    
    public LogoutTask(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }
    
    @Override
    protected Boolean doInBackground(Void...arg0)
    {
        // Clear the preferences
        boolean bSuccess = PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        
        // Remove the database
        AppDatabaseHelper mAppDatabaseHelper = 
	        new AppDatabaseHelper(context, 
	        	"bravirio_db", 
	        	6);
       	// The deletion sits before && bSuccess, so it runs even after an earlier failure; with the
       	// operands swapped, short-circuiting would skip it.
       	bSuccess = context.deleteDatabase( "bravirio_db" ) && bSuccess;
     	
     	// Remove the country database.
    	CountryDbHelper mCountryDbHelper = new CountryDbHelper(context);
    	// Same ordering as above, so the country file is removed even when an earlier step failed.
    	bSuccess = mCountryDbHelper.deleteDatabaseFile() && bSuccess;
     	
		// Remove the SIP credentials.
     	SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// The commit result of these removals does not affect bSuccess.
		prefEditor.remove("SIP_PASSWORD");
		prefEditor.remove("SIP_USER");
		prefEditor.remove("SIP_SERVER");
		prefEditor.commit();
		
        // Log the user out from Facebook.
	    LoginManager.getInstance().logOut();
        
        // Reload the AppPreferences.
        AppPreferences.loadPreferences(context);
        
        // The remaining resets run whatever bSuccess is; only the three steps above decide the
        // result.
        AnalyticsTracker.getInstance(context).reset();
        
        BonusStore.getInstance(context).clear();
        
        return bSuccess;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        if (handler != null)
        {
            int iMsg;
            if (result)
            {
                // LOGGED_OUT_OK
                iMsg = 115;
            }
            else
            {
                // LOGGED_OUT_NOK
                iMsg = 116;
            }
            
            handler.sendEmptyMessage(iMsg);
        }
    }
}
