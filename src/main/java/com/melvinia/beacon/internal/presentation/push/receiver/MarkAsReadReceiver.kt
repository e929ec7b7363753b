package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * A notification's "mark as read" action: the notification it names is removed.
 */
class MarkAsReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
