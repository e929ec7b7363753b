package com.bravirio.de.gui.fragments.views;

import android.os.AsyncTask;
import android.util.Pair;

import com.bravirio.de.api.request.BillingAddressRequest;
import com.bravirio.de.database.CountryDao;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.BillingAddressTask;

import java.util.ArrayList;

/**
 * This class takes the list of countries to show and sets it to the country spinner adapter, then
 * fetches the billing address, whose country is selected from that list
 */
class CountryListLoader implements Runnable {

    final VBilling billing;

    CountryListLoader(VBilling billing) {
        this.billing = billing;
    }

    @Override
    public void run() {
        ArrayList<Country> countries = CountryDao.getCountries(billing.context);
        final ArrayList<Pair<String, String>> stringList = new ArrayList<Pair<String, String>>();
        // Position 0 is a prompt with an empty ISO code, so real countries start at position 1.
        stringList.add(new Pair<String, String>("", billing.context.getString(R.string.kCountry)));
        for (Country country : countries) {
            Pair<String, String> pair = new Pair<String, String>(country.isoCode, country.label);
            stringList.add(pair);
        }
        // The list is read on this thread, but the spinner is told on the UI thread that owns it.
        billing.post(new Runnable() {
            @Override
            public void run() {
                ((VBilling.PairSpinnerAdapter) billing.countrySpinner.getAdapter()).setItems(stringList);
                new BillingAddressTask(billing.handler, new BillingAddressRequest(billing.context), billing.context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }
}
