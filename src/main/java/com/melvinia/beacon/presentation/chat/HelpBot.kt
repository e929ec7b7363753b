/*
 * Posts help-bot messages into the local chat as events saved with LOCAL_ONLY status. Each public
 * send method fetches a text from StringResolver and passes it to addEvent. addEvent wraps the
 * text in a message event authored by a system user without an id, named after the bot. If a
 * typing marker saved under the bot's typing key exists, the message goes through
 * updateMessageIsTypingEvent with that key instead of being saved as a new event.
 */
package com.melvinia.beacon.presentation.chat

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.initials

internal class HelpBot(
    private val chatEventRepository: ChatEventRepository,
    private val stringResolver: StringResolver,
    private val chatIdGenerator: ChatTokenProvider
) {
    private suspend fun addEvent(text: String) {
        // Each message gets a fresh token id. The author has no id: it is stored as the id-less
        // system author (Long.MAX_VALUE), apart from the id-less customer (1L).
        val eventApi = ChatEventApi(
            id = chatIdGenerator.getToken(),
            type = ChatEventType.message,
            body = text,
            author = UserApi(
                id = null,
                type = AuthorType.system,
                displayName = stringResolver.botName(),
                initials = stringResolver.botName().initials(),
                photo = ""
            )
        )
        // The same key string is used both for this lookup and for updateMessageIsTypingEvent, so
        // the two must stay equal.
        if (chatEventRepository.isSavedLocally("HELP_BOT_IS_TYPING_EVENT_ID")) {
            chatEventRepository.updateMessageIsTypingEvent(
                eventApi,
                status = ChatEventStatus.LOCAL_ONLY,
                isTypingKey = "HELP_BOT_IS_TYPING_EVENT_ID"
            )
        } else {
            chatEventRepository.saveEvent(eventApi, status = ChatEventStatus.LOCAL_ONLY)
        }
    }

    suspend fun sendWelcome() {
        addEvent(stringResolver.welcome())
    }

    suspend fun sendText(text: String) {
        // Unlike the other send methods, the caller supplies the text, and it is passed through
        // resolveText.
        addEvent(stringResolver.resolveText(text))
    }

    suspend fun sendSuggestions() {
        addEvent(stringResolver.suggestions())
    }

    suspend fun sendHandoff() {
        addEvent(stringResolver.handoff())
    }

    suspend fun sendOutOfHours() {
        addEvent(stringResolver.outOfHours())
    }

    suspend fun sendReminder() {
        addEvent(stringResolver.reminder())
    }

    suspend fun sendFallback() {
        addEvent(stringResolver.fallback())
    }
}
