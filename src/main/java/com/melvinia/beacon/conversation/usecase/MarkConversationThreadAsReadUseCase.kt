/*
 * Calls updateCustomField for a conversation and thread. It returns Success if that call returns
 * normally and wraps any Exception in Error instead of throwing.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.data.remote.BeaconApi

internal class MarkConversationThreadAsReadUseCase(
    private val repository: BeaconApi,
) {
    suspend operator fun invoke(
        conversationId: String,
        threadId: String,
    ): MarkAsReadResult =
        try {
            repository.updateCustomField(conversationId, threadId)

            MarkAsReadResult.Success
        } catch (exception: Exception) {
            MarkAsReadResult.Error(exception)
        }
}
