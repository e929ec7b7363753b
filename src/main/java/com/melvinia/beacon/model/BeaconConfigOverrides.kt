package com.melvinia.beacon.model

/**
 * Host-app overrides of the beacon config; a null value leaves the server's setting in place.
 */
data class BeaconConfigOverrides(
    val messagingEnabled: Boolean? = null,
    val docsEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val color: String? = null,
    val enablePreviousMessages: Boolean = true
)
