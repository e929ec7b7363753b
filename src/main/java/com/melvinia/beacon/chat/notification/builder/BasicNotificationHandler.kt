/*
 * Provides the plain variant of the handler: updateNotification from the base class shows single
 * notifications with a tap intent only. showNotification never stacks anything and reports false,
 * and no reply or mark-as-read actions are added.
 */
package com.melvinia.beacon.chat.notification.builder

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver

/**
 * Displays a simple (basic) Push Notification without reply Actions.
 *
 * Note that messages are not stacked
 */
internal class BasicNotificationHandler(
    context: Context,
    beaconColors: BeaconColors,
    stringResolver: StringResolver,
    androidNotifications: NotificationPoster
) : AbstractNotificationHandler(context, beaconColors, stringResolver, androidNotifications) {

    override fun showNotification(
        notificationId: Int,
        activeNotification: Notification,
        notificationBuilder: NotificationCompat.Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        // Ignores all arguments and posts nothing, so nothing is ever merged into the active
        // notification.
        return false
    }

    /**
     * No reply action is added.
     */
    override fun handleIntent(messageReplyIntent: Intent, builder: NotificationCompat.Builder) {
        // No-op
    }

    /**
     * No mark-as-read action is added.
     */
    override fun dismissNotification(notificationId: Int, builder: NotificationCompat.Builder) {
        // No-op
    }
}
