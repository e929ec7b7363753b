/*
 * Declares how chat notifications are created, shown, updated, dismissed and cancelled, using an
 * Android Context, Intents, channel id and name, titles and chat names.
 */
package com.melvinia.beacon.chat.notification.builder;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.j_2;
import androidx.core.app.o;

public interface NotificationBuilder {
    o createNotificationBuilder(Context context, String channelId, String channelName);

    j_2 createPendingIntent(Intent intent, String action);

    void dismissNotification(int id, j_2 pendingIntent);

    o getBuilder();

    void cancelNotification(int requestCode);

    void handleIntent(Intent intent, j_2 pendingIntent);

    /**
     * Showing takes both a ready Notification and a builder, title, chat name and Intent, and
     * reports a boolean result.
     */
    boolean showNotification(int id, Notification notification, j_2 pendingIntent, String title, String chatName, o builder, Intent intent);

    void updateNotification(int id, j_2 pendingIntent, String title, String chatName, o builder, Intent intent);
}
