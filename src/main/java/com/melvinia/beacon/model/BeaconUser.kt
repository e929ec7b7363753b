package com.melvinia.beacon.model

/**
 * The host app's user as the SDK knows it; attributes are free key/value pairs.
 */
data class BeaconUser(
    val name: String = "",
    val email: String = "",
    val company: String = "",
    val jobTitle: String = "",
    val avatar: String = "",
    val attributes: Map<String, String> = emptyMap()
)
