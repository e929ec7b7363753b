/*
 * Shows and hides a local "agent is typing" event. A true signal saves a placeholder event under a
 * fixed id for the assigned agent and restarts a 2200 ms timer that deletes it. A false signal
 * cancels the timer and deletes the placeholder at once. The timer job is the only shared state,
 * and each true signal cancels the previous job first. For example, signals at 0 ms and 1500 ms
 * remove the event at 3700 ms.
 */
package com.melvinia.beacon.chat.realtime.usecase

import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class AgentTypingUseCase(
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    ioContext: CoroutineContext = Dispatchers.IO,
    timer: Job = Job()
) {

    /**
     * Starts as the injected job, a fresh unstarted Job by default, so the first cancel has a
     * target.
     */
    private var typingTimeoutJob = timer
    private val scope =
        CoroutineScope(ioContext + AgentTypingExceptionHandler(CoroutineExceptionHandler))

    suspend fun setAgentTyping(isTyping: Boolean) {
        if (isTyping) {
            whenAgentIsTyping()
        } else {
            // Cancelling first keeps a pending timer from firing after this explicit removal.
            typingTimeoutJob.cancel()
            chatEventRepository.deleteEvent("AGENT_IS_TYPING_EVENT_ID")
        }
    }

    private suspend fun whenAgentIsTyping() {
        // Without an assigned agent, or when mapping yields null, nothing is saved and the timer
        // is left untouched.
        val agent = chatRepository.getAssignedAgent() ?: return
        val agentApi = mapper.toUserApi(agent, init = true) ?: return

        val eventTyping = ChatEventApi(
            id = "AGENT_IS_TYPING_EVENT_ID",
            type = ChatEventType.isTypingMessage,
            body = "",
            author = agentApi
        )

        chatEventRepository.saveEvent(eventTyping, ChatEventStatus.LOCAL_ONLY)

        typingTimeoutJob.cancel()
        typingTimeoutJob = scope.launch {
            // Stop typing after some time if no new signal was received
            delay(2200L)
            chatEventRepository.deleteEvent("AGENT_IS_TYPING_EVENT_ID")
        }
    }
}
