/*
 * Builds the Person objects and NotificationCompat builders that chat push notifications are made
 * from, and posts or cancels them through the NotificationPoster. createPendingIntent yields a
 * builder with the brand color, icons, sound and a tap intent. updateNotification fills such a
 * builder with HTML-formatted text and an optional MessagingStyle, then hands it to the subclass
 * hooks handleIntent and dismissNotification before showing it. Subclasses reach the shared
 * context, poster and string resolver only through the protected getters.
 */
package com.melvinia.beacon.chat.notification.builder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.melvinia.beacon.chat.notification.NotificationPoster
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact
import com.melvinia.beacon.ui.R
import timber.log.Timber

abstract class AbstractNotificationHandler(
    private val context: Context,
    private val beaconColors: BeaconColors,
    private val stringResolver: StringResolver,
    private val androidNotifications: NotificationPoster
) : NotificationBuilder {


    /**
     * Builds the sender Person. Glide's submit().get() blocks the calling thread until the
     * circle-cropped avatar loads or fails. Any failure is logged, and the Person then has a name
     * but no icon.
     */
    override fun createNotificationBuilder(
        context: Context,
        agentName: String,
        url: String?
    ): Person {
        // A null, empty or blank url such as "  " skips the download, so bitmap stays null.
        val bitmap = url?.takeIf {
            it.isNotBlank()
        }?.let { validUrl ->
            try {
                Glide.with(context)
                    .asBitmap()
                    .load(validUrl).circleCrop().submit().get()
            } catch (e: Throwable) {
                Timber.e(e, "Error downloading image with url: $validUrl")
                null
            }
        }

        return Person.Builder()
            .setName(agentName)
            .apply {
                if (bitmap != null) {
                    setIcon(
                        IconCompat.createWithBitmap(bitmap)
                    )
                }
            }
            .build()
    }

    /**
     * Builds the Person for the local user: the resolved user name and the user drawable tinted
     * with the brand color.
     */
    override fun getBuilder(): Person {

        val notificationTitle = stringResolver.getNotificationUserName()

        return Person.Builder()
            .setName(notificationTitle)
            .setIcon(
                IconCompat.createWithResource(
                    context,
                    R.drawable.hs_beacon_ic_push_nofication_user
                ).setTint(
                    beaconColors.getColor()
                )
            )
            .build()
    }

    override fun updateNotification(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder,
        title: String,
        message: String,
        sender: Person?,
        intent: Intent?
    ) {
        // Null from the HTML conversion passes through; otherwise leading and trailing whitespace
        // is trimmed.
        val formattedMessage = message.fromHtml()?.trim()
        val formattedTitle = title.fromHtmlCompact()?.trim()

        // The MessagingStyle is applied only when a sender is given; otherwise only the plain
        // title and text set below are used.
        sender?.let { person ->
            with(NotificationCompat.MessagingStyle(person)) {
                setConversationTitle(formattedTitle)
                addMessage(formattedMessage, System.currentTimeMillis(), sender)

                // Attaches this style to the builder, so it is used when the builder is built.
                setBuilder(notificationBuilder)
            }
        }

        intent?.let {
            // The subclass decides which action, if any, the reply intent becomes.
            handleIntent(intent, notificationBuilder)
        }

        // Runs on every update, so the subclass can add its mark-as-read action.
        dismissNotification(notificationId, notificationBuilder)

        notificationBuilder
            .setContentTitle(formattedTitle)
            .setContentText(formattedMessage)

        // The notification is built only after the style, actions and text are all set on the
        // builder.
        getNotifications().show(notificationId, notificationBuilder.build())
    }

    override fun cancelNotification(notificationId: Int) {
        androidNotifications.cancel(notificationId)
    }

    override fun createPendingIntent(
        onPressLaunchActivityIntent: Intent,
        channelId: String
    ): NotificationCompat.Builder {
        // The request code is always 0, so equal launch intents share one PendingIntent.
        // FLAG_ONE_SHOT lets it fire only once; FLAG_IMMUTABLE, as Android 12 requires a mutability flag.
        val requestId = 0
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestId,
            onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // The builder is configured here but not shown; setAutoCancel removes the notification
        // when the user taps it.
        return NotificationCompat.Builder(context, channelId).apply {
            setColor(beaconColors.getColor())
            setSmallIcon(R.drawable.hs_beacon_ic_notification)
            setAutoCancel(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setContentIntent(pendingIntent)
        }
    }

    /**
     * These getters expose the private constructor values to subclasses.
     */
    protected fun getContext(): Context {
        return context
    }

    protected fun getNotifications(): NotificationPoster {
        return androidNotifications
    }

    protected fun getStringResolver(): StringResolver {
        return stringResolver
    }

}
