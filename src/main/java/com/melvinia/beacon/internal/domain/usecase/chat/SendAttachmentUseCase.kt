/*
 * Turns a picked document and its local Uri into an outgoing chat message queued for upload.
 * invoke builds a ChatAttachmentApi from the document's name, size and type. It wraps that in a
 * message event authored by the current customer and saves the event with status TO_UPLOAD through
 * the event repository. Errors from the save go to the error handler instead of the caller.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import android.net.Uri
import document.picker.model.data.Document
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl

internal class SendAttachmentUseCase(
    private val chatIdGenerator: ChatTokenProvider,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(uri: Uri, document: Document) {
        // The attachment and the event each call getToken, so one send requests two tokens.
        val attachment = ChatAttachmentApi(
            id = chatIdGenerator.getToken(),
            name = document.name,
            size = document.size,
            mime = document.type,
            thumbnailUrl = ThumbnailUrl(),
            localUri = uri
        )
        val event = createEventWith(attachment)
        addNewAttachmentEvent(event)
    }

    private suspend fun createEventWith(chatAttachmentApi: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            id = chatIdGenerator.getToken(),
            type = ChatEventType.message,
            body = "", // The event carries only the attachment, no message text
            author = chatRepository.getCustomerAsUserApi(),
            attachments = listOf(chatAttachmentApi)
        )
    }

    private suspend fun addNewAttachmentEvent(event: ChatEventApi) = try {
        chatEventRepository.addNewEvent(event, ChatEventStatus.TO_UPLOAD)
    } catch (throwable: Throwable) {
        // Only the save is guarded, so a failure in getToken or getCustomerAsUserApi still
        // propagates to the caller of invoke.
        chatErrorHandler.onError(throwable)
    }
}
