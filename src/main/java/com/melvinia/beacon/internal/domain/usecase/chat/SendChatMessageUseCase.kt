/*
 * Turns a typed message into a message event and stores it through the event repository. If no
 * pending chat id exists yet, an upload request is stored as waiting for chat creation instead.
 * Blank input is dropped before any repository call. Storage failures go to the error handler
 * instead of reaching the caller.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import timber.log.Timber

internal class SendChatMessageUseCase(
    private val chatIdGenerator: ChatTokenProvider,
    private val chatDatastore: ChatCache,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend operator fun invoke(
        message: String,
        chatEventStatus: ChatEventStatus
    ) {
        // A blank message returns before a token is fetched or any event is stored.
        if (message.isBlank()) {
            Timber.i("Message is empty. Chat event not sent!")
            return
        }

        // Example: TO_UPLOAD with an empty pending id is stored as WAITING_CHAT_CREATION; any
        // other status, or a non-empty pending id, passes through unchanged.
        val chatId = chatIdGenerator.getToken()
        // Without a pending chat id, an event meant for upload waits until the chat is created
        val status = if (chatEventStatus == ChatEventStatus.TO_UPLOAD && chatDatastore.getPendingId().length <= 0) {
            ChatEventStatus.WAITING_CHAT_CREATION
        } else {
            chatEventStatus
        }

        // The body is trimmed, so leading and trailing whitespace is never stored, and the event
        // id is the token fetched above.
        val sendingEvent = ChatEventApi(
            id = chatId,
            type = ChatEventType.message,
            body = message.trim(),
            author = chatRepository.getCustomerAsUserApi()
        )

        try {
            chatEventRepository.addNewEvent(sendingEvent, status)
        } catch (e: Throwable) {
            // The error is handed to the handler and not rethrown, so the caller returns normally
            // whether or not the event was stored.
            chatErrorHandler.handleError(e)
        }
    }
}
