/*
 * Controls chat notifications: reports whether they are enabled and offers suspending calls to
 * register a push token and clear them.
 */
package com.melvinia.beacon.chat.notification;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ChatNotificationManager {
    boolean isEnabled();

    Object registerPushToken(String token, Continuation<? super Unit> continuation);

    Object removeAllNotifications(Continuation<? super Unit> continuation);
}
