package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.PagingApi

/**
 * The customer's conversations, a page at a time.
 */
data class BeaconConversationsApi(
    val items: List<ConversationPreviewApi>,
    val paging: PagingApi
)

data class ConversationPreviewApi(
    val id: String,
    val subject: String? = null,
    val threadCount: Int = 0,
    val preview: String? = null,
    val updatedAt: String? = null
)

data class ConversationApi(
    val id: String,
    val subject: String? = null,
    val threadCount: Int = 0,
    val threads: List<ConversationThread> = emptyList(),
    val linkedArticleIds: Map<String, String> = emptyMap()
)

data class ConversationThreadsApi(
    val threads: List<ConversationThread>,
    val paging: PagingApi
)

data class ConversationThread(
    val id: String,
    val type: String,
    val body: String? = null,
    val createdAt: String = "",
    val attachments: List<BeaconAttachment> = emptyList()
)
