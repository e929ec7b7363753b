/*
 * Posts, cancels and looks up notifications by integer id through the system NotificationManager,
 * and makes sure the channels exist before every post.
 */
package com.melvinia.beacon.chat.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

class NotificationPoster(
    private val notificationManager: NotificationManager,
    private val notificationChannelsCreator: ChannelsCreator
) {
    fun show(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, a post is silently dropped when the user has disabled notifications for
            // the app, and the channels are not created.
            if (!notificationManager.areNotificationsEnabled()) return
        }
        notificationChannelsCreator.createChannels()
        notificationManager.notify(id, notification)
    }

    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    fun findActiveNotification(id: Int): Notification? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return notificationManager.activeNotifications.firstOrNull { it.id == id }
                ?.notification
        }
        return null
    }
}
