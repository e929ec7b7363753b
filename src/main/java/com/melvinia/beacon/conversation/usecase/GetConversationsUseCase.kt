/*
 * Fetches one page of conversations, drops those with no threads, and returns the rest with paging
 * flags. Unlike the other use cases here, an exception from the fetch goes up to the caller.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.data.remote.BeaconApi

internal class GetConversationsUseCase(
    private val repository: BeaconApi,
) {
    suspend operator fun invoke(page: Int): ConversationsResult {
        val conversationsResponse = repository.getConversations(page)

        // Only conversations that contain at least one thread are kept.
        val filteredConversations =
            conversationsResponse.items
                .filter { it.threadCount > 0 }

        val hasNextPage = conversationsResponse.paging.hasMore
        // Only page 1 is the first page, so a caller counting from 0 would never see it set.
        val isFirstPage = page == 1

        return ConversationsResult(
            conversations = filteredConversations,
            hasNextPage = hasNextPage,
            isFirstPage = isFirstPage,
        )
    }
}
