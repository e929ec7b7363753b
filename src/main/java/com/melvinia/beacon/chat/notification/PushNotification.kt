/*
 * Sealed set of parsed push payloads, one variant per supported chat action plus
 * UnsupportedNotification, which lets when expressions over it be exhaustive.
 */
package com.melvinia.beacon.chat.notification

import com.melvinia.beacon.internal.domain.model.BeaconNotification

sealed class PushNotification : BeaconNotification {
    object UnsupportedNotification : PushNotification()

    data class BeaconChatInactivityNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : PushNotification()

    /**
     * Only title, agentName and agentPhotoUrl may be null; the parser reads them as optional keys.
     */
    data class BeaconChatReplyNotification(
        val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) : PushNotification()

    data class BeaconChatEndedNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) : PushNotification()
}
