package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.data.remote.BeaconApi

internal class GetConversationThreadsUseCase(
    private val repository: BeaconApi,
) {
    /**
     * Any exception from the fetch comes back as Error rather than being thrown. hasMore
     * copies the response's paging flag.
     */
    suspend operator fun invoke(
        conversationId: String,
        limit: Int,
    ): ConversationThreadsResult =
        try {
            val conversation = repository.getConversationThreads(conversationId, limit)

            ConversationThreadsResult.Success(
                threads = conversation,
                hasMore = conversation.paging.hasMore,
            )
        } catch (exception: Exception) {
            ConversationThreadsResult.Error(exception)
        }
}
