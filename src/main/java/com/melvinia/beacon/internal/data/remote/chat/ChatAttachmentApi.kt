package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri

/**
 * A file attached to a chat event. localUri and status only live on this device and are not sent.
 */
data class ChatAttachmentApi(
    val id: String,
    val name: String,
    val url: String = "",
    val size: Long,
    val mime: String,
    val thumbnailUrl: ThumbnailUrl? = null,
    @Transient val localUri: Uri? = null,
    @Transient val status: ChatAttachmentStatus? = null
)
