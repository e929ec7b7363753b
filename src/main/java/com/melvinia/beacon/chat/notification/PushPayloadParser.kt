/*
 * Turns a raw push data map into a PushNotification, choosing the variant by the value of the
 * twi_action key.
 */
package com.melvinia.beacon.chat.notification

internal class PushPayloadParser {

    fun parse(data: Map<String, String>): PushNotification {
        // A missing twi_action gives null and falls to the else branch, so the result is
        // UnsupportedNotification rather than an error.
        return when (data["twi_action"]) {
            "BEACON_CHAT_AGENT_REPLY" -> {
                // getValue throws NoSuchElementException for an absent required key, so a reply
                // payload lacking eventId throws; keys read with brackets just become null.
                PushNotification.BeaconChatReplyNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    eventId = data.getValue("eventId"),
                    title = data["twi_title"],
                    body = data.getValue("twi_body"),
                    agentName = data["agentDisplayName"],
                    agentPhotoUrl = data["agentPhotoUrl"],
                )
            }

            "BEACON_CHAT_INACTIVITY" -> {
                PushNotification.BeaconChatInactivityNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    body = data.getValue("twi_body")
                )
            }

            "BEACON_CHAT_ENDED" -> {
                PushNotification.BeaconChatEndedNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue("chatId"),
                    body = data.getValue("twi_body")
                )
            }

            else -> PushNotification.UnsupportedNotification
        }
    }

}
