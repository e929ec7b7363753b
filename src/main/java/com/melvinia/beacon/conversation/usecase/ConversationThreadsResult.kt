/*
 * Result of loading conversation threads: either the threads with a flag for whether more remain,
 * or the error that stopped the load.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

internal sealed class ConversationThreadsResult {
    data class Success(
        val threads: ConversationThreadsApi,
        val hasMore: Boolean
    ) : ConversationThreadsResult()

    data class Error(val throwable: Throwable) : ConversationThreadsResult()
}
