package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens

/**
 * The screen to open and its arguments (an article's url for ARTICLE).
 */
data class BeaconScreenSelector(val screen: BeaconScreens, val args: List<Any> = emptyList())
