/*
 * Shows and updates notifications for conversation replies, using the conversation id parsed as an
 * integer as the notification id. notifyReply looks up an active notification under that id
 * through NotificationPoster. It either builds a new one through showReply or passes the active
 * one to showNotification, falling back to showReply when that returns false. Every builder comes
 * from createConversationIntent, which targets the conversation screen with the conversation id
 * attached. Every reply intent targets the inline-reply receiver and carries both ids.
 */
package com.melvinia.beacon.notifications

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.chat.notification.builder.NotificationBuilder

/**
 * The conversation screen and the inline-reply receiver, named until their classes are in the
 * build.
 */
private const val CONVERSATION_ACTIVITY = "com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity"
private const val REPLY_RECEIVER = "com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver"

class ConversationNotifier(
    private val context: Context,
    private val notificationHelper: NotificationBuilder,
    private val stringResolver: StringResolver,
    private val androidNotifications: NotificationPoster
) {

    /**
     * Builds a CLEAR_TOP intent for CONVERSATION_ACTIVITY carrying the conversation id as an
     * extra, then gets a builder on the conversation channel from createPendingIntent.
     */
    private fun createConversationIntent(conversationId: String): NotificationCompat.Builder {
        val resultIntent = Intent().setClassName(context, CONVERSATION_ACTIVITY)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        resultIntent.putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", conversationId)

        return notificationHelper.createPendingIntent(
            resultIntent = resultIntent,
            channelName = stringResolver.conversationNotificationChannelName()
        )
    }

    fun cancelNotification(conversationId: String) {
        // toInt throws NumberFormatException for text such as "abc" or a value past Int range such
        // as "3000000000"; "42" maps to notification id 42.
        val id = conversationId.toInt()
        notificationHelper.cancelNotification(id)
    }

    /**
     * The id is parsed first, so a non-numeric conversation id throws before any lookup; unlike
     * the chat flow, the update path also passes a resolved title.
     */
    fun notifyReply(notification: BeaconConversationReplyNotification) {
        val id = notification.conversationId.toInt()
        val activeNotification = androidNotifications.findActiveNotification(id)
        if (activeNotification == null) {
            showReply(id, notification)
        } else {
            val updated = notificationHelper.showNotification(
                notificationId = id,
                activeNotification = activeNotification,
                builder = createConversationIntent(notification.conversationId),
                title = resolveTitle(notification),
                message = notification.body,
                sender = createSender(notification.agentName, notification.agentPhotoUrl),
                replyIntent = createReplyIntent(id, notification.conversationId)
            )

            if (!updated) {
                showReply(id, notification)
            }
        }
    }

    /**
     * The receiver is named by class string; both the conversation id and the notification id go
     * into the intent, so the reply can be matched to its conversation and its notification.
     */
    private fun createReplyIntent(
        notificationId: Int,
        conversationId: String
    ): Intent {
        val intent = Intent().setClassName(context, REPLY_RECEIVER)
        intent.action = "com.melvinia.beacon.ui.ACTION_REPLY"
        intent.putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", conversationId)
        intent.putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)
        return intent
    }

    private fun createSender(name: String?, photoUrl: String?): Person {
        // A null or empty agent name falls back to the conversation default; " " is kept.
        val userName = name?.ifEmpty { null } ?: stringResolver.conversationDefaultAgentName()
        return notificationHelper.createNotificationBuilder(
            context = context,
            name = userName,
            photoUrl = photoUrl
        )
    }

    /**
     * Null and empty titles both fall back to the default reply title: "" becomes null through
     * ifEmpty and then the default.
     */
    private fun resolveTitle(notification: BeaconConversationReplyNotification) =
        notification.title?.ifEmpty { null } ?: stringResolver.conversationReplyDefaultTitle()

    /**
     * Full build used when nothing is active or showNotification returned false; it uses the same
     * title, sender and reply intent as the update path.
     */
    private fun showReply(id: Int, notification: BeaconConversationReplyNotification) {
        notificationHelper.updateNotification(
            id = id,
            builder = createConversationIntent(notification.conversationId),
            title = resolveTitle(notification),
            message = notification.body,
            sender = createSender(notification.agentName, notification.agentPhotoUrl),
            replyIntent = createReplyIntent(id, notification.conversationId)
        )
    }

    /**
     * Does nothing unless something is showing under id; the numeric id and the conversation id
     * string are not checked against each other, and showNotification's result is ignored, so
     * there is no rebuild fallback.
     */
    fun updateNotification(id: Int, conversationId: String, message: String) {
        val activeNotification = androidNotifications.findActiveNotification(id)
        if (activeNotification != null) {
            notificationHelper.showNotification(
                notificationId = id,
                activeNotification = activeNotification,
                builder = createConversationIntent(conversationId),
                message = message,
                sender = notificationHelper.getBuilder(),
                replyIntent = createReplyIntent(id, conversationId)
            )
        }
    }
}
