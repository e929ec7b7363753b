package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.data.remote.DataSource
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatUseCase.InitChatResult

internal class InitChatFromCacheUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    private val beaconRepository: BeaconApi,
    private val removeChatDataUseCase: RemoveChatDataUseCase
) {
    /**
     * A cached chat is resumed only while the chat state is active and the chat has not ended;
     * otherwise the agent list is returned, and a stored chat that has ended is cleared as ResetChat
     * clears it, so its rows and id do not pass to the new chat.
     */
    suspend operator fun invoke(): InitChatResult {
        val chat = chatRepository.getChat(DataSource.CACHE)
        return when {
            chat != null && (chatState.isActive() && !chat.isEnded) -> loadChatFieldFromCache(
                agentId = chat.agentId
            )
            chat != null -> {
                removeChatDataUseCase()
                chatState.resetToInitial()
                getInitial()
            }
            else -> getInitial()
        }
    }

    private suspend fun getInitial(): InitChatResult.Initial {
        return InitChatResult.Initial(beaconRepository.getAgents())
    }

    private suspend fun loadChatFieldFromCache(agentId: Long?): InitChatResult {
        val agent = chatRepository.getAssignedAgent()

        // A missing assignment, agent or id, or an id of 1 or below, falls back to the agent list.
        if (!chatState.isStarted() || agent == null || agentId == null || agentId <= 1) {
            return getInitial()
        }

        val userUi = mapper.toUserUi(agent)
        // Attachment permission comes from the current config, not from the cached chat.
        return InitChatResult.Started(datastore.config.allowAttachments, userUi)
    }
}
