package com.melvinia.beacon.internal.domain.model

/**
 * A push message's data map that belongs to the SDK; twi_action names what it tells of.
 */
interface BeaconNotification {
    companion object {
        const val ACTION_KEY = "twi_action"
        const val CONVERSATION_REPLY = "BEACON_CONVERSATION_REPLY"
        private val CHAT_ACTIONS = setOf("BEACON_CHAT_AGENT_REPLY", "BEACON_CHAT_INACTIVITY", "BEACON_CHAT_ENDED")

        fun isChat(data: Map<String, String>) = data[ACTION_KEY] in CHAT_ACTIONS

        fun isConversation(data: Map<String, String>) = data[ACTION_KEY] == CONVERSATION_REPLY
    }
}

/**
 * An agent's reply to an e-mail conversation.
 */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?
) : BeaconNotification {
    companion object {
        /**
         * getValue throws NoSuchElementException when the conversation id or body is missing.
         */
        fun from(data: Map<String, String>) = BeaconConversationReplyNotification(
            conversationId = data.getValue("conversationId"),
            title = data["twi_title"],
            body = data.getValue("twi_body"),
            agentName = data["agentDisplayName"],
            agentPhotoUrl = data["agentPhotoUrl"]
        )
    }
}
