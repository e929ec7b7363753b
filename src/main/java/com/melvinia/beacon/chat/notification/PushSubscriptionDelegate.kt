package com.melvinia.beacon.chat.notification

import android.app.NotificationManager
import android.os.Build
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.common.StringResolver

/**
 * Subscribes the device's push token (the host app stores it in the datastore) to the replies of
 * a conversation the customer created or answered, and removes the SDK's notifications.
 */
internal class PushSubscriptionDelegate(
    private val apiClient: ApiClient,
    private val datastore: BeaconDatastore,
    private val notificationManager: NotificationManager,
    private val stringResolver: StringResolver
) : ChatNotificationManager {

    override fun isEnabled() = datastore.pushToken.isNotEmpty()

    /**
     * Without a token there is nothing to register.
     */
    override suspend fun registerPushToken(conversationId: String) {
        if (!isEnabled()) return
        apiClient.registerPushToken(datastore.pushToken, conversationId)
        datastore.setPushTokenRegistered(true)
    }

    /**
     * Only notifications on the SDK's channels go; the host app's stay.
     */
    override suspend fun removeAllNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channels = setOf(stringResolver.replyChannelId(), stringResolver.chatChannelId())
        notificationManager.activeNotifications
            .filter { it.notification.channelId in channels }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }
}
