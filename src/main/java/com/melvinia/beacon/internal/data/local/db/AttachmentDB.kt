package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

/**
 * A chat attachment; localUri is the downloaded or picked file on this device.
 */
@Entity
data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val name: String?,
    val url: String?,
    val size: Long?,
    val mime: String?,
    val thumbnailUrl: String?,
    val localUri: Uri?,
    val status: ChatAttachmentStatus?
)
