/*
 * Declares the notification operations the chat code calls. Implementations work on a
 * NotificationCompat.Builder that the caller keeps and passes back, together with a notification
 * id, to show, update or dismiss the same notification. Senders are androidx Person objects, and
 * showNotification returns a Boolean that the caller handles.
 */
package com.melvinia.beacon.chat.notification.builder

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Notification lifecycle: create a builder for a channel, show, update, dismiss, and cancel by
 * request code.
 */
interface NotificationBuilder {
    fun createNotificationBuilder(context: Context, name: String, photoUrl: String?): Person

    fun createPendingIntent(resultIntent: Intent, channelName: String): NotificationCompat.Builder

    fun dismissNotification(notificationId: Int, builder: NotificationCompat.Builder)

    fun getBuilder(): Person

    fun cancelNotification(notificationId: Int)

    fun handleIntent(messageReplyIntent: Intent, builder: NotificationCompat.Builder)

    /**
     * title may be left out (it defaults to null), while message and sender must be given;
     * replyIntent may be null.
     */
    fun showNotification(
        notificationId: Int,
        activeNotification: Notification,
        builder: NotificationCompat.Builder,
        title: String? = null,
        message: String,
        sender: Person,
        replyIntent: Intent?
    ): Boolean

    /**
     * Unlike showNotification, title is required here and sender may be null.
     */
    fun updateNotification(
        id: Int,
        builder: NotificationCompat.Builder,
        title: String,
        message: String,
        sender: Person?,
        replyIntent: Intent?
    )
}
