/*
 * Starts a new chat, or asks for an email first when the chat config requires one and the caller
 * has none. Creation runs in a fixed order: identify the customer, clear notifications if push is
 * enabled, record a start event, send the cached timeline events with any temporary id, persist
 * the result, then move the chat state to created and then to awaiting an agent.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.cache.TimelineCache
import com.melvinia.beacon.internal.domain.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.chat.notification.ChatNotificationManager

internal class CreateChatUseCase(
    private val datastore: BeaconDatastore,
    private val chatDatastore: ChatCache,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val uploadEventsPostChatCreationUseCase: UploadEventsPostChatCreationUseCase,
    private val tracker: TimelineCache,
    private val pushSubscriptionDelegate: ChatNotificationManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val getChatTokenUseCase: GetChatTokenUseCase,
    private val sendChatToServerUseCase: SendChatToServerUseCase
) {
    suspend operator fun invoke(hasEmail: Boolean) {
        // The email gate applies only when chat is enabled and requireEmail is set; otherwise
        // creation proceeds even without an email.
        if (datastore.isChatEnabled() && datastore.getChatConfig().requireEmail && !hasEmail) {
            chatState.requireEmail()
        } else {
            createChat()
        }
    }

    private suspend fun createChat() {
        identifyCustomerUseCase.invoke()
        registerPushTokenIfNeeded()
        tracker.add(TimelineEvent.ChatStarted())

        // The server call receives the temporary id only if one is stored, otherwise null.
        val temporaryId = when {
            datastore.hasTemporaryId() -> datastore.getTemporaryId()
            else -> null
        }

        chatDatastore.removeTemporaryId(getChatTokenUseCase.invoke())

        val events = tracker.recentEvents()
        val chat = sendChatToServerUseCase(events, temporaryId)

        chatRepository.persistChat(chat).apply {
            datastore.setCurrentChatId(datastore.getPendingChatId())
            // The timeline is cleared only after the events were sent and the chat persisted, so
            // an exception thrown earlier leaves them cached.
            tracker.clear()

            chatState.createChat()
            // customerId is read from the persisted chat, which is the receiver of apply.
            uploadEventsPostChatCreationUseCase(customerId)
            chatState.awaitAgent()
        }
    }

    private suspend fun registerPushTokenIfNeeded() {
        if (pushSubscriptionDelegate.isEnabled()) {
            pushSubscriptionDelegate.removeAllNotifications()
        }
    }
}
