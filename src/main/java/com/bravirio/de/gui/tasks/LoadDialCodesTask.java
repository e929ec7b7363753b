/*
 * Stores the upper-cased country code in the preferences, then looks up that country's exit and
 * trunk codes through CountryDao on a background thread. On the main thread, the codes are saved
 * only when both arrays are non-null and non-empty. The outcome goes to the optional handler as an
 * EventCode.SET_DIAL_CODES message, with Boolean.TRUE or Boolean.FALSE as its object.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.database.CountryDao;

import java.util.HashMap;
import java.util.Objects;

/**
* Loads the exit and trunk codes for the current country.
*/

public class LoadDialCodesTask extends AsyncTask<String, Void, Boolean>
{
    final private Context context;
    
    final private Handler handler;
    
    final private String country3Letters;
    
    private String[] exitCodes;
    
    private String[] trunkCodes;
    
    public LoadDialCodesTask(Context context, 
    		                 Handler handler, 
    		                 String country3Letters)
    {
        Objects.requireNonNull(context, "context cannot be null");
        // A null or empty code throws NullPointerException here, before anything is stored.
        if (Helpers.isEmpty(country3Letters))
            throw new NullPointerException("country3Letters cannot be null");
        // Keeps the application context, so the task holds no reference to the caller's own
        // context.
        this.context = context.getApplicationContext();
        this.country3Letters = country3Letters;
        this.handler = handler;
    }
    
    @Override
    protected Boolean doInBackground(String...arg0)
    {
        // Save the latest ISO3 code into the preferences.
        AppPreferences.setCountry3LetterCode(context, country3Letters.toUpperCase());
        
        // Lookup the dial codes for this country.
        HashMap<String, String[]> mCodes = CountryDao.getExitAndTrunkCodes(context, country3Letters);
        trunkCodes = mCodes.get("trunk_code");
        exitCodes = mCodes.get("exit_code");
        
        // Both arrays must have at least one element. If either is missing or empty, nothing is
        // saved.
        if (trunkCodes == null || trunkCodes.length <= 0 || 
            exitCodes == null || exitCodes.length <= 0)
            return false;
        else
            return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        if (result)
        {
            // Saving on the main thread uses the arrays that doInBackground stored in the fields.
            AppPreferences.saveExitAndTrunkCodes(context, exitCodes, trunkCodes);
            
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(EventCode.SET_DIAL_CODES.ordinal(), Boolean.TRUE));
        }
        else if (handler != null)
        {
            handler.sendMessage(handler.obtainMessage(EventCode.SET_DIAL_CODES.ordinal(), Boolean.FALSE));
        }
    }
}
