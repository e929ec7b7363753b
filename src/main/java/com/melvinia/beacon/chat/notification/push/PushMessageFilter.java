/*
 * Decides from a string-to-string map of push data whether the message is a chat notification.
 */
package com.melvinia.beacon.chat.notification.push;

import java.util.Map;

public interface PushMessageFilter {
    boolean isChatNotification(Map<String, String> map);
}
