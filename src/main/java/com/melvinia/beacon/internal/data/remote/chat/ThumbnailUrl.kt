/*
 * Holds two optional thumbnail URLs for an attachment; either may be absent.
 */
package com.melvinia.beacon.internal.data.remote.chat

data class ThumbnailUrl(
    val tiny: String? = null,
    val large: String? = null
)
