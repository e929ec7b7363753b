package com.melvinia.beacon.internal.data.local.db

import androidx.room.Entity

/**
 * A link preview of an event; one row per event and link.
 */
@Entity(primaryKeys = ["eventId", "url"])
data class UnfurledMediaDB(
    val eventId: String,
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
)
