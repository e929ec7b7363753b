/*
 * Loads the country list from CountryDao.getGermanCountries in the background and hands it to a
 * handler for a spinner. A non-empty list arrives as the obj of a SPINNER_UPDATE message, while a
 * null or empty result is reported as EXCEPTION instead.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.model.Country;

import java.util.ArrayList;

public class SpinnerUpdateTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Handler handler;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the write visible to
     * the UI thread.
     */
    private ArrayList<Country> spinnerItems;

    public SpinnerUpdateTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        // Any exception is swallowed and spinnerItems stays null. The result is always true, so
        // onPostExecute decides only from spinnerItems, through Helpers.isNotEmptyList.
        try {
            this.spinnerItems = CountryDao.getGermanCountries(this.context);
        } catch (Exception p) {
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.handler != null) {
            // With no handler the list is still loaded, but nothing is reported.
            if (Helpers.isNotEmptyList(this.spinnerItems)) {
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.SPINNER_UPDATE.ordinal(), this.spinnerItems));
            } else {
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.EXCEPTION.ordinal()));
            }
        }
    }
}
