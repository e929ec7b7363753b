/*
 * Decides how a chat starts when its state is loaded from the server, and returns an
 * InitChatResult for the UI. If the state manager reports an active chat, invoke reads the
 * assigned agent and then re-fetches the chat remotely. A missing or ended chat sets the state to
 * idle and finishes as stale; otherwise the chat is resumed. With no active chat, stored events
 * are cleared, the state is reset and the agent list is returned.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.data.remote.DataSource
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatUseCase.InitChatResult

internal class InitChatFromRemoteUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val mapper: ChatEventMapper,
    private val startChatUseCase: StartChatUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconRepository: BeaconApi
) {

    suspend operator fun invoke(): InitChatResult {
        return if (chatState.isActive()) {
            // Read before the refresh so that resumeChat can tell whether the refresh newly
            // assigned an agent.
            val previousUser = chatRepository.getAssignedAgent()
            val refreshedChat = refreshChat()

            when {
                // A failed fetch returns null and is handled the same way as a chat the server
                // reports as ended.
                refreshedChat == null || refreshedChat.isEnded -> {
                    chatState.setIdle()
                    InitChatResult.Finished(EndReason.STALE_USER_ACTIVITY)
                }
                else -> resumeChat(previousUser)
            }
        } else {
            initChat()
        }
    }

    /**
     * Passes any thrown error to chatErrorHandler and returns null instead of rethrowing, so
     * invoke can fall back to idle.
     */
    private suspend fun refreshChat(): ChatEnvelopeDB? {
        return try {
            chatRepository.getChat(DataSource.REMOTE)
        } catch (t: Throwable) {
            chatErrorHandler.handleError(t)
            null
        }
    }

    private suspend fun resumeChat(previousUser: UserDB?): InitChatResult {
        // Read again after the refresh; if it is null, no agent is assigned yet and the agent list
        // is offered instead.
        val user = chatRepository.getAssignedAgent()
        chatEventSynchronizerService.addToQueue()

        return if (user == null) chatInitiatedResult()
        else {
            // An agent that was not assigned before the refresh starts the chat
            if (previousUser == null) {
                // When toUserApi yields null, startChatUseCase is skipped, but Started is still
                // returned below.
                mapper.toUserApi(user, false)?.let { agentApi ->
                    startChatUseCase(agentApi)
                }
            }
            InitChatResult.Started(datastore.getConfig().allowAttachments, mapper.toUserUi(user))
        }
    }

    private suspend fun initChat(): InitChatResult {
        // Clearing events and resetting state before listing agents means a new chat never shows
        // leftovers from the previous one.
        eventRepository.deleteAllEvents()
        chatState.resetToInitial()
        return chatInitiatedResult()
    }

    /**
     * Shared by the fresh-start path and the resume path when no agent is assigned.
     */
    private suspend fun chatInitiatedResult(): InitChatResult =
        InitChatResult.Initial(beaconRepository.getAgents())
}
