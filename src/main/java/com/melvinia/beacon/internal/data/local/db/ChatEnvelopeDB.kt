package com.melvinia.beacon.internal.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The chat this device takes part in: its users by id and its Pusher channels.
 */
@Entity
data class ChatEnvelopeDB(
    @PrimaryKey val id: String,
    val customerId: Long,
    val agentId: Long?,
    val pusherPresence: String,
    val pusherPrivate: String,
    val isEnded: Boolean
)
