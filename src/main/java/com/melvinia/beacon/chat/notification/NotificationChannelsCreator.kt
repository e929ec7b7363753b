/*
 * Registers the reply and chat notification channels, reading each channel's id and display name
 * from StringResolver and creating it only when no channel with that id is registered yet.
 */
package com.melvinia.beacon.chat.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.melvinia.beacon.internal.presentation.common.StringResolver

internal class NotificationChannelsCreator(
    private val notificationManager: NotificationManager,
    private val stringResolver: StringResolver
) : ChannelsCreator {

    /**
     * The reply channel is created before the chat channel; both go through the same creation
     * path, so a change to importance applies to both.
     */
    override fun createChannels() {
        val replyChannelId = stringResolver.replyChannelId()
        val replyChannelName = stringResolver.replyChannelName()
        createChannel(replyChannelId, replyChannelName)

        val chatChannelId = stringResolver.chatChannelId()
        val chatChannelName = stringResolver.chatChannelName()
        createChannel(chatChannelId, chatChannelName)
    }

    private fun createChannel(channelId: String, channelName: String) {
        // Notification channels exist only from Android O (API 26); below that this returns
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Check if the channel already exists
        val existingChannel = notificationManager.notificationChannels.any { it?.id == channelId }

        // If the channel doesn't exist, create it
        if (!existingChannel) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Create the notification channel
            val channel = NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

}
