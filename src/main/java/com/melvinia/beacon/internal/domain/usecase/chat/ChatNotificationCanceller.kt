/*
 * Cancels the notification for the cached pending chat id; a null or blank id makes the call do
 * nothing.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.notifications.ChatNotifier

class ChatNotificationCanceller(
    private val chatDatastore: ChatCache,
    private val chatNotificationDisplayer: ChatNotifier
) {
    fun clearNotification() {
        chatDatastore.getPendingId()
            ?.takeIf { it.isNotBlank() }
            ?.let { chatNotificationDisplayer.cancelNotification(it) }
    }
}
