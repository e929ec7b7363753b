package com.bravirio.de.managers;

import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.json.entities.RatesEntry;

import java.util.ArrayList;

/**
 * The rates screen's view of RatesCatalog. The catalog's flags read the other way round: its
 * "loaded" is raised while a load runs and its "loading" once the rates are in.
 */
public class RatesManager {

    private static final RatesManager instance = new RatesManager();

    public static RatesManager getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return RatesCatalog.getInstance().isRatesLoading();
    }

    public boolean isLoading() {
        return RatesCatalog.getInstance().isRatesLoaded();
    }

    /** The rates of the countries the user's contacts call most. */
    public ArrayList<RatesEntry> getTopRates() {
        return RatesCatalog.getInstance().getFavouriteRates();
    }

    /** The rate entry of the user's own country, whose SMS price applies; empty when unknown. */
    public ArrayList<RatesEntry> getSmsRates() {
        ArrayList<RatesEntry> rates = new ArrayList<>();
        String cca3 = AppPreferences.getCountry3LetterCode();
        RatesEntry own = cca3 == null ? null : RatesCatalog.getInstance().getRatesByCca3().get(cca3.toUpperCase());
        if (own != null) {
            rates.add(own);
        }
        return rates;
    }
}
