/*
 * Chat push contract: token registration per conversation and clearing SDK notifications;
 * PushSubscriptionDelegate implements it.
 */
package com.melvinia.beacon.chat.notification

interface ChatNotificationManager {
    /**
     * In PushSubscriptionDelegate, true only when a push token is stored.
     */
    fun isEnabled(): Boolean

    suspend fun registerPushToken(conversationId: String)

    suspend fun removeAllNotifications()
}
