/*
 * Decides whether the rating prompt is shown, based only on two datastore flags.
 */
package com.melvinia.beacon.internal.presentation.common.rating

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.ActivityInfo

/**
 * Figures out if a rating should be prompted.
 */
internal class RatingPromptVisibility(private val datastore: BeaconDatastore) {

    fun shouldShowPrompt(currentActivity: ActivityInfo): Boolean {
        // True if either flag is set; currentActivity is not read.
        return datastore.isRatingPromptEnabled() || datastore.isRatingPromptPending()
    }
}
