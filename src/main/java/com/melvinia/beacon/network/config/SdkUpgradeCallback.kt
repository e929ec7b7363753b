package com.melvinia.beacon.network.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.invalidBeacon

/**
 * Runs on the first start of a newer SDK: the stored config may not fit the new model, so it is
 * dropped and fetched again.
 */
class SdkUpgradeCallback {
    fun onUpgrade(store: BeaconDatastore) {
        store.saveConfig(invalidBeacon)
    }
}
