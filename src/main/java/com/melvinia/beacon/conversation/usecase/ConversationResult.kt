/*
 * Result of loading one conversation: either the conversation with a flag for an existing draft,
 * or the error.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.internal.domain.model.ConversationApi

internal sealed class ConversationResult {
    data class Success(val conversation: ConversationApi, val hasDraft: Boolean) : ConversationResult()
    data class Error(val throwable: Throwable) : ConversationResult()
}
