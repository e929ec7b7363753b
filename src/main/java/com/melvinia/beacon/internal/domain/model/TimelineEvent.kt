package com.melvinia.beacon.internal.domain.model

/**
 * What the user did in the SDK before asking; sent with a new conversation or chat.
 */
sealed class TimelineEvent {
    data class Search(val query: String) : TimelineEvent()
    data class ArticleViewed(val id: String, val url: String) : TimelineEvent()
    class ChatStarted : TimelineEvent()
}
