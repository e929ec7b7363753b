/*
 * Shared defaults: an all-default PreFilledForm, and all-default BeaconConfigOverrides.
 */
package com.melvinia.beacon.model

val EMPTY_PREFILLED_FORM = PreFilledForm()

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
