/*
 * Routes a push data map to the conversation handler or the chat handler, returning false when
 * neither classifier matches.
 */
package com.melvinia.beacon.chat.notification.push

import com.melvinia.beacon.internal.domain.model.BeaconNotification

internal class PushMessageRouter(
    private val convoPushMsgHandler: ConversationPushHandler,
    private val chatPushMsgHandler: PushMessageFilter
) : PushMessageFilter {

    override fun isChatNotification(data: Map<String, String>): Boolean {
        return when {
            // Conversation is tested first, so data matching both classifiers never reaches the
            // chat handler.
            BeaconNotification.isConversation(data) -> {
                convoPushMsgHandler.isChatNotification(data)
            }

            BeaconNotification.isChat(data) -> {
                chatPushMsgHandler.isChatNotification(data)
            }

            else -> false
        }
    }
}
