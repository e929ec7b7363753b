/*
 * Cancels the shown notification for a conversation through ConversationNotifier.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.notifications.ConversationNotifier

internal class ConversationNotificationCanceller(
    private val conversationNotificationDisplayer: ConversationNotifier
) {

    fun cancelNotification(conversationId: String) {
        // A blank or whitespace-only id skips the call.
        conversationId.takeIf { it.isNotBlank() }?.let {
            conversationNotificationDisplayer.cancelNotification(conversationId)
        }
    }
}
