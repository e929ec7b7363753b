package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

/**
 * One page of conversation previews; hasMorePages tells whether another page can be requested.
 */
internal data class ConversationsResult(
    val conversations: List<ConversationPreviewApi>,
    val hasMorePages: Boolean,
    val initLoad: Boolean
)
