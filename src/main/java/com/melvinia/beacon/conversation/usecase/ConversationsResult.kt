/*
 * One page of conversation previews, flagged as first page or not and with or without a next page.
 */
package com.melvinia.beacon.conversation.usecase

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

data class ConversationsResult(
    val conversations: List<ConversationPreviewApi>,
    val hasNextPage: Boolean,
    val isFirstPage: Boolean
)
