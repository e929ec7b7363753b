/*
 * Declares the chat cache contract: reading the current ChatState and the pending and session ids,
 * checking or removing events by id, dropping temporary ids, clearing, and recording an EndReason.
 */
package com.melvinia.beacon.chat.local;

import com.melvinia.beacon.presentation.chat.ChatStateManager.ChatState;
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason;

public interface ChatCache {
    ChatState getChatEvent();

    String getPendingId();

    String getSessionId();

    void setState(ChatState chatState);

    boolean containsEvent(String eventId);

    void removeEvent(String eventId);

    void removeTemporaryId(String temporaryId);

    void clear();

    void setEndReason(EndReason endReason);
}
