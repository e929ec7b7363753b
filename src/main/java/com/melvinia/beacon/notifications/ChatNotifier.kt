/*
 * Turns chat push payloads into Android notifications, one per chat, with an id derived from the
 * chat id so later pushes for that chat find the same notification. The notify methods that check
 * first ask NotificationPoster whether that id is showing, then either build a new notification
 * through NotificationBuilder or hand the active one back to it to extend. Every builder comes
 * from createNotificationBuilder, which points at the chat screen and uses the chat channel name.
 * Reply-capable notifications carry an intent for ChatNotificationReplyReceiver tagged with the
 * notification id.
 */
package com.melvinia.beacon.notifications

import android.app.PendingIntent
import com.melvinia.beacon.chat.notification.PushNotification.*
import android.content.Context
import android.content.Intent
import com.bravirio.de.utils.Helpers
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.chat.notification.builder.NotificationBuilder
import kotlin.math.abs

/**
 * Action set on every reply intent built by createReplyIntent.
 */
private const val CHAT_REPLY_ACTION = "com.melvinia.beacon.ui.ACTION_CHAT_REPLY"

/**
 * The chat screen and the conversation list, named until their classes are in the build.
 */
private const val CHAT_ACTIVITY = "com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity"
private const val CONVERSATIONS_ACTIVITY = "com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity"

class ChatNotifier(
    private val context: Context,
    private val beaconDatastore: BeaconDatastore,
    private val notificationHelper: NotificationBuilder,
    private val stringResolver: StringResolver,
    private val androidNotifications: NotificationPoster
) {

    /**
     * Acts only while a chat notification is still showing; if it was already dismissed, the
     * chat-ended message is dropped and nothing is posted.
     */
    fun notifyChatEnded(chatEndedNotification: BeaconChatEndedNotification) {

        val chatNotificationId = notificationId(chatEndedNotification.chatId)
        val currentChatNotification = androidNotifications.findActiveNotification(chatNotificationId)
        if (currentChatNotification != null) {

            val pendingIntent = if (beaconDatastore.shouldOpenConversations()) {
                val intent = Intent().setClassName(context, CONVERSATIONS_ACTIVITY)
                // Assigning flags replaces the whole set, so CLEAR_TOP is the only flag on this
                // intent.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Both branches use request code 0. FLAG_ONE_SHOT lets the PendingIntent fire only
                // once; FLAG_IMMUTABLE, as Android 12 requires a mutability flag.
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            } else {

                // This branch takes its intent from HomeActivity.createIntent, so its flags are
                // whatever that method sets, not the CLEAR_TOP set in the other branch.
                val pendingIntentToFeat = HomeActivity.createIntent(context)
                PendingIntent.getActivity(
                    context,
                    0,
                    pendingIntentToFeat,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // Starts from the shared chat builder; setContentIntent below then sets the tap target
            // to the intent chosen above.
            val builder = createNotificationBuilder()
            builder.setContentTitle(stringResolver.chatEndedTitle())
            builder.setContentText(chatEndedNotification.body)
            builder.setContentIntent(pendingIntent)
            // Auto-cancel removes the notification once tapped, which suits the one-shot
            // PendingIntent.
            builder.setAutoCancel(true)

            val notification = builder.build()
            // Posted under the same id as the active notification found above.
            androidNotifications.show(chatNotificationId, notification)
        }
    }

    /**
     * Always goes straight to updateNotification with no sender and no reply intent, whether or
     * not the chat already has a notification.
     */
    fun notifyInactivity(inactivityNotification: BeaconChatInactivityNotification) {
        notificationHelper.updateNotification(
            id = notificationId(inactivityNotification.chatId),
            builder = createNotificationBuilder(),
            title = stringResolver.chatInactivityTitle(),
            message = inactivityNotification.body,
            sender = null,
            replyIntent = null
        )
    }

    /**
     * With nothing active, a full reply notification is built; otherwise the active one goes to
     * showNotification, and if that returns false the full notification is built anyway, so the
     * reply is shown in either case.
     */
    fun notifyChatReply(chatReplyNotification: BeaconChatReplyNotification) {
        val id = notificationId(chatReplyNotification.chatId)
        val activeNotification = androidNotifications.findActiveNotification(id)
        if (activeNotification == null) {
            showChatReply(id, chatReplyNotification)
        } else {
            val updated = notificationHelper.showNotification(
                notificationId = id,
                activeNotification = activeNotification,
                builder = createNotificationBuilder(),
                message = chatReplyNotification.body,
                sender = createSender(
                    chatReplyNotification.agentName,
                    chatReplyNotification.agentPhotoUrl
                ),
                replyIntent = createReplyIntent(id)
            )
            if (!updated) {
                showChatReply(id, chatReplyNotification)
            }
        }
    }

    /**
     * Targets ChatNotificationReplyReceiver by class and stores the notification id under the
     * platform's standard notification-id extra, so the id travels with the reply.
     */
    private fun createReplyIntent(notificationId: Int): Intent {
        val intent = Intent(context, ChatNotificationReplyReceiver::class.java)
        intent.action = CHAT_REPLY_ACTION
        intent.putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)
        return intent
    }

    /**
     * Called afresh for each notification; the result intent opens CHAT_ACTIVITY by class name
     * through Helpers.newTaskClearTop, on the chat channel name from StringResolver.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return notificationHelper.createPendingIntent(
            resultIntent = Helpers.newTaskClearTop(Intent().setClassName(context, CHAT_ACTIVITY)),
            channelName = stringResolver.chatNotificationChannelName()
        )
    }

    private fun createSender(name: String?, photoUrl: String?): Person {
        // A null or empty name falls back to the default agent name; for example "" becomes null
        // through ifEmpty and then the default, while " " is kept as given.
        val userName = name?.ifEmpty { null } ?: stringResolver.chatDefaultAgentName()
        return notificationHelper.createNotificationBuilder(
            context = context,
            name = userName,
            photoUrl = photoUrl
        )
    }

    /**
     * Full build used when nothing is active or showNotification returned false; only a null title
     * falls back to the default reply title, so an empty title is kept.
     */
    private fun showChatReply(id: Int, chatReplyNotification: BeaconChatReplyNotification) {
        notificationHelper.updateNotification(
            id = id,
            builder = createNotificationBuilder(),
            title = chatReplyNotification.title ?: stringResolver.chatReplyDefaultTitle(),
            message = chatReplyNotification.body,
            sender = createSender(
                chatReplyNotification.agentName,
                chatReplyNotification.agentPhotoUrl
            ),
            replyIntent = createReplyIntent(id)
        )
    }

    // Chat ids are strings; the notification id is derived from their hash.
    private fun notificationId(chatId: String) = abs(chatId.hashCode())

    /**
     * Does nothing unless a notification with this id is showing; it takes a ready id, uses
     * notificationHelper.getBuilder() as the sender, and ignores showNotification's result, so
     * there is no rebuild fallback.
     */
    fun updateNotification(id: Int, message: String) {

        val activeNotification = androidNotifications.findActiveNotification(id)
        if (activeNotification != null) {
            notificationHelper.showNotification(
                notificationId = id,
                activeNotification = activeNotification,
                builder = createNotificationBuilder(),
                message = message,
                sender = notificationHelper.getBuilder(),
                replyIntent = createReplyIntent(id)
            )
        }
    }

    /**
     * Hashes the chat id the same way as the notify methods, so the cancelled id matches the one
     * they posted.
     */
    fun cancelNotification(chatId: String) {
        val id = notificationId(chatId)
        notificationHelper.cancelNotification(id)
    }
}
