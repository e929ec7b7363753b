/*
 * Builds a seven-slot lookup table once, when the class loads, so switch statements on
 * ChatEventStatus can pick a case number.
 */
package com.melvinia.beacon.chat.local;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

// Maps ChatEventStatus ordinals to switch case indices.
public final class ChatEventStatusMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus;

    static {
        ChatEventStatus.values();
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[7];
        ChatEventStatus status = ChatEventStatus.TO_UPLOAD;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[2] = 1;
        ChatEventStatus status1 = ChatEventStatus.FAILED;
        // Only slot 2 (case 1) and slot 5 (case 2) are set, and the other five slots keep Java's
        // default 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[5] = 2;
    }
}
