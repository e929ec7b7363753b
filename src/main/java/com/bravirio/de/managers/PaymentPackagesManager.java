/*
 * A process-wide singleton that keeps no state of its own: each call goes straight to
 * PaymentCatalog's instance. Its answers therefore change as soon as the catalog's options load,
 * and the map returned is whatever the catalog hands back.
 */
package com.bravirio.de.managers;

import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.json.entities.PaymentPackagesEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The rates screen's view of the packages in PaymentCatalog.
 */
public class PaymentPackagesManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final PaymentPackagesManager instance = new PaymentPackagesManager();

    public static PaymentPackagesManager getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return PaymentCatalog.getInstance().isOptionsLoaded();
    }

    public boolean isLoading() {
        return PaymentCatalog.getInstance().isOptionsLoading();
    }

    /** Packages by the upper-case three-letter code of their country. */
    public LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> getPackagesByCountry() {
        return PaymentCatalog.getInstance().getPackagesByCountry();
    }

    /**
     * Answers with PaymentCatalog's country count rather than adding up the package entries.
     */
    public int getPackageCount() {
        return PaymentCatalog.getInstance().countCountries();
    }
}
