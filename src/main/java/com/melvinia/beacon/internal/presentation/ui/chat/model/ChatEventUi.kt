package com.melvinia.beacon.internal.presentation.ui.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Who wrote a chat row, as the list shows them.
 */
data class ChatAuthorUi(
    val name: String?,
    val initials: String,
    val avatarUrl: String?,
    val isCustomer: Boolean,
    val showsName: Boolean,
    val isSystem: Boolean
) {
    val displayedName: String?
        get() = name

    val photoUrl: String?
        get() = avatarUrl

    fun avatarUrl() = avatarUrl

    fun initials() = initials
}

/**
 * One row of the chat list.
 */
sealed class ChatEventUi {
    abstract val id: String
    abstract val type: ChatEventType
    abstract val agent: ChatAuthorUi
    abstract val status: ChatEventStatus
    abstract val isGrouped: Boolean

    val isPending: Boolean
        get() = status == ChatEventStatus.SENDING || status == ChatEventStatus.TO_UPLOAD ||
            status == ChatEventStatus.WAITING_CHAT_CREATION

    val isFailed: Boolean
        get() = status == ChatEventStatus.FAILED

    val isSystemMessage: Boolean
        get() = agent.isSystem

    fun isSameEvent(other: ChatEventUi) = id == other.id && type == other.type

    /**
     * Written by an agent: not the customer, the help bot or the system.
     */
    fun isAgent() = !agent.isCustomer && !agent.isSystem
}

data class ChatMessageEvent(
    override val id: String,
    override val type: ChatEventType,
    override val agent: ChatAuthorUi,
    override val status: ChatEventStatus,
    val message: String,
    override val isGrouped: Boolean = false,
    val isCompact: Boolean = false
) : ChatEventUi()

/**
 * A file of a chat event; id is the attachment's, eventId the event's.
 */
data class AttachmentEvent(
    override val id: String,
    val eventId: String,
    override val agent: ChatAuthorUi,
    override val status: ChatEventStatus,
    val fileName: String,
    val url: String,
    val mime: String,
    val size: Long,
    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus?,
    override val isGrouped: Boolean = false
) : ChatEventUi() {
    override val type: ChatEventType
        get() = ChatEventType.FILE

    @get:JvmName("getIsImage")
    val isImage: Boolean
        get() = mime.startsWith("image/")

    val name: String
        get() = fileName

    val uri: Uri?
        get() = localUri

    /**
     * Downloaded to this device.
     */
    val isCached: Boolean
        get() = attachmentStatus == ChatAttachmentStatus.Finished

    /**
     * Sent by the customer from this device.
     */
    val isOutgoing: Boolean
        get() = agent.isCustomer

    val isAuthored: Boolean
        get() = isAgent()

    val author: ChatAuthorUi
        get() = agent

    /**
     * The address as text, which the image row's retry hands to its loader.
     */
    val text: String
        get() = url

    fun isImage() = isImage

    fun url() = url

    fun author() = agent

    fun contentDescription() = fileName
}

/**
 * A link preview under a message.
 */
data class EventItem(
    override val id: String,
    override val agent: ChatAuthorUi,
    override val status: ChatEventStatus,
    val url: String,
    val title: String?,
    val description: String?,
    override val isGrouped: Boolean = false,
    val showAvatar: Boolean = true
) : ChatEventUi() {
    override val type: ChatEventType
        get() = ChatEventType.UNFURLED_MEDIA
}
