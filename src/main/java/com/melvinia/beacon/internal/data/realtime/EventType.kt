package com.melvinia.beacon.internal.data.realtime

/**
 * Pusher events of a chat. The private channel carries the chat's content, the presence channel
 * the people in it. Typing events are client events, which Pusher only relays when their name
 * starts with "client-".
 */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    EVENT_ADDED("event-added"),
    CHAT_ENDED("chat-ended"),
    CUSTOMER_INACTIVE("customer-inactive"),
    AGENT_JOINED("agent-joined"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-stopped-typing");

    override fun toString() = eventName

    companion object {
        fun fromEventName(eventName: String?): EventType? = values().firstOrNull { it.eventName == eventName }
    }
}
