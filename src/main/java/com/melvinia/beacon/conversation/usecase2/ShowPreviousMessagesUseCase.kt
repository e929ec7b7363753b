/*
 * Turns one page from GetConversationsUseCase into a PreviousMessagesResult, once the datastore
 * flag allows it. A first page becomes Empty or Messages, and any later page becomes Update; both
 * pass hasNextPage on as hasMore, so the caller can tell whether to ask for the next offset.
 */
package com.melvinia.beacon.conversation.usecase2

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversation.usecase.GetConversationsUseCase
import com.melvinia.beacon.core.livedata.PreviousMessagesResult

internal class ShowPreviousMessagesUseCase(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationsUseCase
) {
    /**
     * Previous messages being disabled short-circuits before any fetch, so Disabled is returned whatever the
     * offset.
     */
    suspend operator fun invoke(offset: Int = 1): PreviousMessagesResult {
        return if(!dataStore.isPreviousMessagesEnabled) {
            PreviousMessagesResult.Disabled
        } else {
            val result = getConversationsUseCase(offset)
            if(result.isFirstPage) {
                if(result.conversations.isEmpty()) {
                    PreviousMessagesResult.Empty
                } else {
                    PreviousMessagesResult.Messages(messages = result.conversations, hasMore = result.hasNextPage)
                }
            } else {
                // A later page with no conversations still gives Update with an empty list, never
                // Empty.
                PreviousMessagesResult.Update(messages = result.conversations, hasMore = result.hasNextPage)
            }
        }

    }
}
