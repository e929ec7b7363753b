package com.melvinia.beacon.network.config

/**
 * Drops attributes with a blank key or value and trims the rest.
 */
class SessionAttributeMapCleaner {
    fun clean(attributes: Map<String, String>): Map<String, String> =
        attributes.filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .map { it.key.trim() to it.value.trim() }
            .toMap()
}
