/*
 * Stacks each incoming chat message into the MessagingStyle of the active notification, keeping at
 * most five messages in the normal case. It also adds a reply action with text input and a
 * mark-as-read action. showNotification rebuilds the style from the active notification, copies
 * the old messages, appends the new one, attaches both actions and reposts under the same id. When
 * the active notification has no MessagingStyle, it posts nothing and returns false.
 */
package com.melvinia.beacon.chat.notification.builder

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R

/**
 * Displays a messaging styled Push Notification, which allows the user to Reply to Messages.
 *
 * Note that messages are Stacked
 */
class MessagingNotificationHandler(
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
        val formattedMessage = message.fromHtml()?.trim()
        val formattedTitle = title?.fromHtmlCompact()?.trim()

        var messageStyle: NotificationCompat.MessagingStyle?

        val messageStyleFromPreviousNotification =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                activeNotification
            )

        // Null means the active notification carries no MessagingStyle, so there is nothing to
        // stack onto.
        if (messageStyleFromPreviousNotification != null) {
            // Update current messages
            messageStyle = NotificationCompat.MessagingStyle(getBuilder()).also { style -> with(style) {
                setConversationTitle(messageStyleFromPreviousNotification.conversationTitle)

                val currentMessages = messageStyleFromPreviousNotification.messages

                // With an empty previous list, only the title is carried over and the new message
                // is still added below.
                if (currentMessages.isNotEmpty()) {
                    val maxMessages = 5

                    // Only one message is dropped. Example: with 5 old messages, 4 are copied and
                    // the new one makes 5. With 4 old ones, all 4 are copied plus 1, again 5.
                    if (currentMessages.size >= maxMessages) {
                        currentMessages.removeAt(0)// remove the 1st message, allowing space for the new one
                    }

                    currentMessages.forEach { msg ->
                        addMessage(msg.text, msg.timestamp, msg.person)
                    }
                }
            } }
        } else {
            // No previous messages to collapse.
            messageStyle = null
        }

        if (messageStyle != null) {
            // A null title keeps the conversation title copied from the previous notification.
            if (formattedTitle != null) {
                messageStyle.setConversationTitle(formattedTitle)
            }

            // The new message is stamped with the current time and attributed to the given sender.
            messageStyle.addMessage(formattedMessage, System.currentTimeMillis(), sender)

            intent?.let { handleIntent(it, notificationBuilder) }

            // Adds the mark-as-read action under this notification's id.
            dismissNotification(notificationId, notificationBuilder)

            // With a null title, the builder keeps whatever content title it already has.
            if (formattedTitle != null) {
                notificationBuilder.setContentTitle(formattedTitle)
            }

            with(notificationBuilder) {
                setStyle(messageStyle)
                // Shows the post time on the notification.
                setShowWhen(true)
            }

            getNotifications().show(
                notificationId,
                notificationBuilder.build()
            )
            // True tells the caller the message was stacked and the notification reposted.
            return true
        }
        return false
    }

    override fun handleIntent(messageReplyIntent: Intent, builder: NotificationCompat.Builder) {
        // Create the reply action and add the remote input.
        val replyLabel = getStringResolver().getReplyLabel()
        // The text the user types is returned in the reply results under this key.
        val remoteInput = RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
            .setLabel(replyLabel)
            .build()

        // The notification id is used as the request code, so each notification keeps its own
        // reply PendingIntent and its extras. FLAG_MUTABLE lets the system add the typed text.
        val replyPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            getContext(),
            messageReplyIntent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0),
            messageReplyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Attaching the RemoteInput makes this action open an inline text field instead of firing
        // right away.
        val action: NotificationCompat.Action =
            NotificationCompat.Action.Builder(
                R.drawable.hs_beacon_notif_action_reply,
                replyLabel,
                replyPendingIntent
            )
                .addRemoteInput(remoteInput)
                .build()

        builder.addAction(action)
    }

    override fun dismissNotification(notificationId: Int, builder: NotificationCompat.Builder) {
        // The receiver gets the id of the notification it should mark as read.
        val intent = Intent(getContext(), MarkAsReadReceiver::class.java).apply {
            putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)
        }

        // Using the notification id as the request code gives each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
        // id.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            getContext(),
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // SEMANTIC_ACTION_MARK_AS_READ lets the system treat this button as a mark-as-read action
        // and not just a labelled button.
        val dismissAction =
            NotificationCompat.Action.Builder(
                android.R.drawable.ic_notification_clear_all,
                getStringResolver().getMarkAsReadLabel(),
                dismissPendingIntent
            )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build()

        builder.addAction(dismissAction)
    }
}
