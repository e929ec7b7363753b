/*
 * Starts a chat with an assigned agent: it records the agent, adds a timeline line item with the
 * agent's name, and then moves the chat state to started.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.internal.presentation.common.StringResolver

internal class StartChatUseCase(
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val stringResolver: StringResolver,
    private val saveLineItemUseCase: AddLineItemUseCase
) {

    suspend operator fun invoke(user: UserApi) {
        chatRepository.updateAssignedAgent(user)
        // An agent with no display name is shown under the resolver's default name.
        val displayName = user.displayName ?: stringResolver.defaultName()
        saveLineItemUseCase.addLineItem(stringResolver.resolve(displayName))
        chatState.startChat(user)
    }
}
