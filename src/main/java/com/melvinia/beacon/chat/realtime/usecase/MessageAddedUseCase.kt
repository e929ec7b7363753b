/*
 * Handles a message-added signal for a conversation. If nothing is stored locally under the
 * conversation id, it fetches the latest event from the API. Only an agent's event is kept, and it
 * is marked RECEIVED. When the typing placeholder is stored, the event goes to
 * updateMessageIsTypingEvent under that placeholder id instead of being saved as a separate row.
 */
package com.melvinia.beacon.chat.realtime.usecase

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/**
 * This Use Case handles the events related to MESSAGE ADDED.
 */
internal class MessageAddedUseCase(
    private val eventRepository: ChatEventRepository,
    private val chatApiClient: ChatApiClient
) {

    suspend operator fun invoke(conversationId: String) {
        if (!isNewMessage(conversationId)) return

        val event = chatApiClient.getLatestEvent(conversationId)
        if (!event.isAgentEvent()) return

        if (eventRepository.isSavedLocally("AGENT_IS_TYPING_EVENT_ID")) {
            eventRepository.updateMessageIsTypingEvent(
                event,
                ChatEventStatus.RECEIVED,
                "AGENT_IS_TYPING_EVENT_ID"
            )
        } else {
            eventRepository.saveEvent(event, ChatEventStatus.RECEIVED)
        }
    }

    /**
     * Uses the conversation id as an event id, so any stored event with that id counts as already
     * seen.
     */
    private suspend fun isNewMessage(conversationId: String): Boolean {
        return !eventRepository.isSavedLocally(conversationId)
    }
}
