package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Fetches the remote events and saves the messages not written by the current customer as received.
 */
internal class RefreshEventsUseCase(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    /**
     * @throws ChatApiException
     */
    @Throws(ChatApiException::class)
    suspend operator fun invoke() = try {
        val events = eventRepository.fetchRemoteEvents()
        val customer = chatRepository.getCustomer()

        events
            // Keep only messages whose author is not the current customer
            .filter {
                // A message with no author gives null here, so it is kept unless the customer id
                // is also null.
                it.type == ChatEventType.message &&
                        it.author?.id != customer.id
            }
            .forEach { eventRepository.addNewEvent(it, ChatEventStatus.RECEIVED) }
    } catch (throwable: ChatApiException) {
        // ChatApiException is rethrown unchanged, matching the declared @Throws. Any other failure
        // is passed to chatErrorHandler rather than rethrown here.
        throw throwable
    } catch (throwable: Throwable) {
        chatErrorHandler.handleError(throwable)
    }
}
