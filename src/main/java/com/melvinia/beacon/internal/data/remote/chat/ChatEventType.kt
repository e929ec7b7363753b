package com.melvinia.beacon.internal.data.remote.chat

/**
 * Kind of a chat event. message, lineItem and isTypingMessage come from the API and the database;
 * the upper-case kinds are the rows the chat list shows.
 */
enum class ChatEventType {
    message,
    lineItem,
    isTypingMessage,
    MESSAGE,
    FILE,
    UNFURLED_MEDIA,
    AGENT_HELLO,
    DAY_LINE
}
