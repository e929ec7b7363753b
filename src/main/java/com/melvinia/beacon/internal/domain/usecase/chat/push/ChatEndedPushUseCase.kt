/*
 * Handles a chat-ended push. Pushes for chats other than the cached pending one are ignored.
 * Otherwise a notification is shown unless the chat screen is in the foreground, and the chat
 * state is ended with the agent reason.
 */
package com.melvinia.beacon.internal.domain.usecase.chat.push

import android.annotation.SuppressLint
import com.melvinia.beacon.chat.notification.PushNotification.*
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.notifications.ChatNotifier
import timber.log.Timber

internal class ChatEndedPushUseCase(
    private val chatNotificationDisplayer: ChatNotifier,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatState: ChatStateManager,
    private val chatDatastore: ChatCache,
) {

    @SuppressLint("BinaryOperationInTimber")
    operator fun invoke(chatEndedNotification: BeaconChatEndedNotification) {
        val chatId = chatEndedNotification.chatId
        // Checking against the pending id keeps a late push for an earlier chat from ending the
        // current one.
        if (chatId != chatDatastore.getPendingId()) {
            Timber.d("Ignoring ChatEnded push message for chat $chatId: Not for active chat")
            return
        }
        if (chatActivityForegroundStatusMonitor.isForeground) {
            Timber.d("Ignoring ChatEnded push message for chat $chatId: Chat is in foreground")
        } else {
            chatNotificationDisplayer.notifyChatEnded(chatEndedNotification)
        }
        // This runs whether or not a notification was shown, so in the foreground case the end is
        // recorded only as this state change.
        chatState.endChat(ChatStateManager.EndReason.AGENT_END_CHAT)
    }
}
