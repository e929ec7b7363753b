package com.melvinia.beacon.internal.data.remote.chat

/**
 * Preview of a link found in a message.
 */
data class UnfurledMediaApi(
    val url: String,
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val mime: String? = null,
    val html: String? = null
)
