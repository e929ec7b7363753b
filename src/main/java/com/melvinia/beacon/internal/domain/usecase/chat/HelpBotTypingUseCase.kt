/*
 * Mirrors the help bot's typing state as a single local-only chat event with a fixed id: a true
 * signal inserts it once, and a false signal deletes it.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class HelpBotTypingUseCase (
        private val chatEventRepository: ChatEventRepository
) {
    suspend operator fun invoke (isTyping: Boolean) {
        // The isSavedLocally check keeps repeated typing signals from saving a second event; a
        // true signal while the event already exists does nothing.
        if (isTyping && !chatEventRepository.isSavedLocally("HELP_BOT_IS_TYPING_EVENT_ID")) {
            // The event carries the system author and an empty body.
            val chatEvent = ChatEventApi(
                id = "HELP_BOT_IS_TYPING_EVENT_ID",
                type = ChatEventType.isTypingMessage,
                body = "",
                author = DefaultUsers.SYSTEM_AUTHOR_API
            )
            chatEventRepository.saveEvent(event = chatEvent, status = ChatEventStatus.LOCAL_ONLY)
        } else if (!isTyping) {
            // Reached only when the help bot has stopped typing
            chatEventRepository.deleteEvent("HELP_BOT_IS_TYPING_EVENT_ID")
        }
    }
}
