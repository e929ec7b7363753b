package com.melvinia.beacon.chat.notification.push

import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.notifications.ConversationNotifier

/**
 * This PushMessageFilter checks for Conversation reply notifications and only returns `true` if
 * it was processed successfully.
 */
internal class ConversationPushHandler(
    private val displayer: ConversationNotifier
) : PushMessageFilter {
    /**
     * Returns true once the payload is turned into a reply and passed to the notifier; only
     * RuntimeExceptions become false, other exceptions propagate.
     */
    override fun isChatNotification(data: Map<String, String>): Boolean {
        return try {
            val replyMessageNotification = BeaconConversationReplyNotification.from(data)
            displayer.notifyReply(replyMessageNotification)
            true
        } catch (ex: RuntimeException) {
            timber.log.Timber.i("Cannot process push payload. ${ex.message}")
            false
        }
    }
}
