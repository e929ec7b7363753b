/*
 * Routes Pusher events from the chat's channels to use cases, the event repository and the chat
 * state. handleEvent maps the event name to an EventType and then launches the work in its own
 * scope, so Pusher's thread returns at once. The payload is parsed only for types that need an
 * event id or a user.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.realtime.usecase.AgentTypingUseCase
import com.melvinia.beacon.chat.realtime.usecase.MessageAddedUseCase
import com.melvinia.beacon.chat.realtime.usecase.MessageCountCheckerUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.StartChatUseCase
import com.melvinia.beacon.network.config.MoshiJsonConverter
import com.melvinia.beacon.presentation.chat.ChatStateManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Turns the Pusher events of the chat's channels into the matching use case. Pusher calls it on
 * its own thread, so the work runs in ioContext.
 */
internal class RealtimeEventHandler(
    private val messageAddedUseCase: MessageAddedUseCase,
    private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val startChatUseCase: StartChatUseCase,
    private val eventRepository: ChatEventRepository,
    private val chatState: ChatStateManager,
    ioContext: CoroutineContext = Dispatchers.IO
) {

    /**
     * SupervisorJob stops one failed event from cancelling the scope, and the handler logs the
     * failure. Events launched this way may finish out of order.
     */
    private val scope = CoroutineScope(ioContext + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable, "RealtimeEventHandler failed")
    })

    /**
     * Reads {"id": …}; a JSON null gives null. Malformed data throws inside the coroutine and is
     * logged.
     */
    private fun eventId(data: String) =
        MoshiJsonConverter.adapterFor(RealTimeEventIdWrapper::class.java).fromJson(data)?.id

    /**
     * Unwraps two levels, the wrapper's user and then its UserApi.
     */
    private fun user(data: String) =
        MoshiJsonConverter.adapterFor(RealTimeEventWithUserApiWrapper::class.java).fromJson(data)?.user?.user

    fun handleEvent(eventName: String, data: String) {
        // Unknown names are logged and dropped before any coroutine starts.
        val type = EventType.fromEventName(eventName) ?: run {
            Timber.w("Unknown realtime event $eventName")
            return
        }
        scope.launch {
            when (type) {
                // When no id can be read, the event is skipped.
                EventType.MESSAGE_ADDED -> eventId(data)?.let { messageAddedUseCase(it) }
                EventType.MESSAGE_UPDATED -> eventId(data)?.let { eventRepository.fetchAndSaveEvent(it) }
                // The data is ignored; the count check runs every time.
                EventType.EVENT_ADDED -> messageCountCheckerUseCase()
                EventType.CHAT_ENDED -> chatState.endChat(ChatStateManager.EndReason.AGENT_END_CHAT)
                EventType.CUSTOMER_INACTIVE -> chatState.endChat(ChatStateManager.EndReason.STALE_USER_ACTIVITY)
                // An agent joining starts the chat with that user, if one could be parsed.
                EventType.AGENT_JOINED -> user(data)?.let { startChatUseCase(it) }
                // data is ignored, so every typing event sets the flag, whoever sent it.
                EventType.USER_TYPING -> agentTypingUseCase.setAgentTyping(true)
                EventType.USER_STOPPED_TYPING -> agentTypingUseCase.setAgentTyping(false)
            }
        }
    }
}
