/*
 * Ends the chat at the user's request, updating local chat state before a best-effort API call, so
 * a network failure never leaves the local chat open.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.presentation.chat.ChatStateManager
import timber.log.Timber

internal class UserEndsChatUseCase(
    private val chatState: ChatStateManager,
    private val chatApiClient: ChatApiClient,
) {

    suspend operator fun invoke() {
        chatState.endChat(
            if (chatState.isStarted()) {
                ChatStateManager.EndReason.USER_END_CHAT
            } else {
                ChatStateManager.EndReason.USER_END_CHAT_UNASSIGNED
            }
        )

        //Best effort, failures are only logged
        runCatching { chatApiClient.endChat() }
            .onFailure { Timber.w("Ignoring error ending chat via API : ${it.message}") }
    }
}
