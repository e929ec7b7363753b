/*
 * Picks cache-based or remote initialization from a single flag. It also defines the result type
 * returned by both paths: an agent list to choose from, a started chat with its attachment setting
 * and agent, or a finished chat with its end reason.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent

internal class InitChatUseCase(
    private val initChatFromCache: InitChatFromCacheUseCase,
    private val initChatFromRemote: InitChatFromRemoteUseCase
) {

    suspend operator fun invoke(fromCache: Boolean): InitChatResult {
        return if (fromCache) {
            initChatFromCache()
        } else {
            initChatFromRemote()
        }
    }

    /**
     * Sealed, so a when over the result must handle all three cases.
     */
    sealed class InitChatResult {
        data class Initial(val agents: List<BeaconAgent>) : InitChatResult()
        data class Started(
            val attachmentsEnabled: Boolean,
            val assignedAgent: AssignedAgent
        ) : InitChatResult()

        data class Finished(val reason: EndReason) : InitChatResult()
    }
}
