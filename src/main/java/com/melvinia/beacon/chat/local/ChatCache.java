package com.melvinia.beacon.chat.local;

import com.melvinia.beacon.presentation.chat.ChatState;
import com.melvinia.beacon.presentation.chat.EndReason;

/**
 * Local chat store: state, session and pending ids, known event ids, end reason.
 */
public interface ChatCache {
    ChatState getChatEvent();

    String getPendingId();

    String getSessionId();

    void saveChatState(ChatState chatState);

    boolean containsEvent(String eventId);

    void removeEvent(String eventId);

    void removeTemporaryId(String temporaryId);

    void clear();

    void saveEndReason(EndReason endReason);
}
