package com.bravirio.de.managers;

import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.json.entities.PaymentPackagesEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The rates screen's view of the packages in PaymentCatalog. The catalog's flags read the other
 * way round: its "loaded" is raised while a load runs and its "loading" once the options are in.
 */
public class PaymentPackagesManager {

    private static final PaymentPackagesManager instance = new PaymentPackagesManager();

    public static PaymentPackagesManager getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return PaymentCatalog.getInstance().isOptionsLoading();
    }

    public boolean isLoading() {
        return PaymentCatalog.getInstance().isOptionsLoaded();
    }

    /** Packages by the upper-case three-letter code of their country. */
    public LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> getPackagesByCountry() {
        return PaymentCatalog.getInstance().getPackagesByCountry();
    }

    public int getPackageCount() {
        return PaymentCatalog.getInstance().countCountries();
    }
}
