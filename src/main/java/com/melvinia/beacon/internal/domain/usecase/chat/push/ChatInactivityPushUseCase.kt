/*
 * Shows an inactivity notification only when the push's chat id equals the cached pending id and
 * the chat screen is not in the foreground. Every other case is just logged.
 */
package com.melvinia.beacon.internal.domain.usecase.chat.push

import android.annotation.SuppressLint
import com.melvinia.beacon.chat.notification.PushNotification.*
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.notifications.ChatNotifier
import timber.log.Timber

internal class ChatInactivityPushUseCase(
    private val chatNotificationDisplayer: ChatNotifier,
    private val chatActivityForegroundStatusMonitor: ChatActivityForegroundStatusMonitor,
    private val chatDatastore: ChatCache,
) {

    @SuppressLint("BinaryOperationInTimber")
    operator fun invoke(notification: BeaconChatInactivityNotification) {
        when {
            // Either condition alone is enough to skip, and the single log message does not say
            // which one applied.
            notification.chatId != chatDatastore.getPendingId() || chatActivityForegroundStatusMonitor.isForeground -> Timber.d("Ignoring ChatInactivity push message for chat ${notification.chatId} is in foreground or for different chat")
            else -> chatNotificationDisplayer.notifyInactivity(notification)
        }
    }
}
