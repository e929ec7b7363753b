/*
 * Completes CountryLoader's server path. On success it logs the load with source "server", rereads
 * the countries from CountryDao, fills their names and sorts them through the loader, then sends
 * SPINNER_UPDATE with the loader's sortedCountries. On failure it sends COUNTRY_ERROR with the
 * exception as the message obj.
 */
package com.bravirio.de.gui.tasks;

import static com.bravirio.de.utils.Helpers.logEvent;

import android.os.Bundle;

import com.bravirio.de.callbacks.ActionCallback;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.CountryDao;

class CountryLoadCallback implements ActionCallback {
    CountryLoadCallback(CountryLoader loader) { this.loader = loader; }

    final CountryLoader loader;

    @Override
    public void onAction() {
        Bundle params = new Bundle();
        params.putString("source", "server");
        logEvent("countries-loaded", params);
        loader.countries = CountryDao.getCountries(loader.activity);
        loader.fillCountryNames();
        loader.sortCountries();
        if (loader.activity != null) {
            loader.handler.sendMessage(loader.handler.obtainMessage(EventCode.SPINNER_UPDATE.ordinal(), loader.sortedCountries));
        }
    }

    @Override
    public void onError(Exception error) {
        loader.handler.sendMessage(loader.handler.obtainMessage(EventCode.COUNTRY_ERROR.ordinal(), error));
    }
}
