package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.data.extensions.formatToApi
import java.time.OffsetDateTime

/**
 * A chat event as the API sends it. Events made on this device take the current time.
 */
data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String,
    val createdAt: String = OffsetDateTime.now().formatToApi(),
    val author: UserApi? = null,
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null
) {
    val isTypingEvent: Boolean
        get() = type == ChatEventType.isTypingMessage

    fun isAgentEvent(): Boolean = author?.type == AuthorType.agent
}
