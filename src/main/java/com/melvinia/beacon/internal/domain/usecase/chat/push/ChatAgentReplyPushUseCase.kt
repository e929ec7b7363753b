/*
 * Handles an agent-reply push. A push whose chat id differs from the cached pending id is dropped.
 * Otherwise the event is stored locally if it is not there yet, and a notification is shown only
 * when the chat screen is not in the foreground.
 */
package com.melvinia.beacon.internal.domain.usecase.chat.push

import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.chat.notification.PushNotification.*
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.notifications.ChatNotifier
import timber.log.Timber

internal class ChatAgentReplyPushUseCase(
    private val chatNotificationDisplayer: ChatNotifier,
    private val eventRepository: ChatEventRepository,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatDatastore: ChatCache,
) {

    suspend operator fun invoke(notification: BeaconChatReplyNotification) {
        if (notification.chatId != chatDatastore.getPendingId()) {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
            return
        }

        // The event is persisted before the foreground check, so it reaches the repository even
        // when no notification is shown.
        persistEvent(notification.eventId)
        if (chatActivityForegroundStatusMonitor.isForeground) {
            Timber.d("Ignoring push message with eventId: ${notification.eventId} as chat is in foreground")
        } else {
            chatNotificationDisplayer.notifyChatReply(notification)
        }
    }

    private suspend fun persistEvent(eventId: String) {
        // Any failure of the lookup or the fetch is logged and swallowed, so the notification step
        // still runs.
        try {
            if (!eventRepository.isSavedLocally(eventId)) {
                eventRepository.fetchAndSaveEvent(eventId)
            }
        } catch (e : Throwable) {
            Timber.e(e, "Could not add new event $eventId from push to DB")
        }
    }
}
