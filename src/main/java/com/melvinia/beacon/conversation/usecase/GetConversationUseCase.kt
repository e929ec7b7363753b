/*
 * Loads one conversation and checks whether a draft is stored for it. Any exception from either
 * lookup comes back as an Error result instead of being thrown.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.data.draft.DraftStore
import com.melvinia.beacon.data.remote.BeaconApi

internal class GetConversationUseCase(
    private val repository: BeaconApi,
    private val draftsProvider: DraftStore,
) {
    suspend operator fun invoke(conversationId: String): ConversationResult =
        try {
            val conversation = repository.getConversation(conversationId)
            // An empty draft counts as no draft.
            val hasDraft = draftsProvider.getDraft(conversationId).isNotEmpty()

            ConversationResult.Success(
                conversation = conversation,
                hasDraft = hasDraft,
            )
        } catch (exception: Exception) {
            ConversationResult.Error(exception)
        }
}
