/*
 * Downloads the country list on a background thread and passes the raw response text to
 * CountryDao.saveCountries. Any exception from building, sending or saving is kept in error and
 * reported through callback.onError on the main thread. Otherwise callback.onAction runs, and no
 * result object is handed over.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.bravirio.de.api.request.CountryListRequest;
import com.bravirio.de.callbacks.ActionCallback;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.network.RequestSender;

/**
 * Reads the countries list (GET /countrydb) into the countries database and tells the callback when it is stored, or
 * hands it the request's failure.
 */
public class CountriesDbTask extends AsyncTask<Void, Void, Boolean> {

    private final CountryListRequest request;
    private final RequestSender helper = new RequestSender();
    private final Context context;
    private final ActionCallback callback;
    private Exception error;

    public CountriesDbTask(ContextWrapper context, CountryListRequest request, ActionCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... tmp) {
        try {
            // The path has to be built before sending, because RequestSender appends the request's
            // path to the API host.
            this.request.buildPath();
            CountryDao.saveCountries(this.context, this.helper.sendRequest(this.context, this.request, false));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // With a null callback the outcome goes unreported, whether or not the save worked.
        if (callback != null && !success) {
            callback.onError(error);
        } else if (callback != null) {
            callback.onAction();
        }
    }
}
