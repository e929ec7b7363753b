package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.PagingApi
import com.squareup.moshi.Json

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
    val firstThread: ConversationThreadPreviewApi = ConversationThreadPreviewApi(),
    val linkedArticleIds: Map<String, String> = emptyMap()
)

data class ConversationThreadsApi(
    val threads: List<ConversationThread>,
    val paging: PagingApi
)

data class ConversationThread(
    val id: String,
    val type: ConversationType,
    val body: String = "",
    val createdAt: String = "",
    val attachments: List<BeaconAttachment> = emptyList(),
    val createdBy: ThreadAuthorApi? = null,
    val customerViewed: Boolean = true,
    val transcript: TranscriptApi? = null
)

/**
 * A thread's kind: a message, or the transcript of a chat kept in the conversation.
 */
enum class ConversationType {
    @Json(name = "message") MESSAGE,
    @Json(name = "transcript") TRANSCRIPT
}

/**
 * Who wrote a thread; isSelf is the customer the SDK shows.
 */
data class ThreadAuthorApi(
    val isSelf: Boolean = false,
    val id: String = "",
    val initials: String = "",
    val name: String? = null,
    val image: String? = null
)

/**
 * The first thread of a conversation in short: what the title and a collapsed list show.
 */
data class ConversationThreadPreviewApi(
    val id: String? = null,
    val preview: String = "",
    val createdAt: String = "",
    val createdBy: ThreadAuthorApi? = null
)

data class TranscriptApi(
    val agents: List<ThreadAuthorApi> = emptyList(),
    val events: List<TranscriptEvent> = emptyList()
)

data class TranscriptEvent(
    val author: ThreadAuthorApi,
    val body: String = "",
    val createdAt: String = "",
    val attachments: List<BeaconAttachment> = emptyList()
)

/**
 * The id of the conversation's first thread and its date as a title shows it.
 */
data class ThreadInfo(val id: String, val formattedDate: String)

class Page {
    object Utils {
        /** More threads wait on the server while fewer than the total are loaded. */
        fun hasMorePages(total: Int, loaded: Int): Boolean = loaded < total
    }
}
