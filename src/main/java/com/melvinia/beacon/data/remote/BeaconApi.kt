/*
 * Suspend calls to the help-desk server: articles and article search, conversations and their
 * threads, the beacon's config, agents, the unread count and custom fields. Every call returns
 * plain data, never a failure value, so callers must catch the exceptions named on the interface.
 */
package com.melvinia.beacon.data.remote

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField

/**
 * The help-desk server's calls for one beacon. A failed call throws (an HTTP error as
 * retrofit2.HttpException, a network failure as IOException).
 */
interface BeaconApi {
    suspend fun getArticle(articleId: String): ArticleDetailsApi

    suspend fun getArticles(): List<ArticleApi>

    suspend fun getCustomFields(): List<CustomField>

    suspend fun getConversation(conversationId: String): ConversationApi

    suspend fun getUnreadCount(): Int

    suspend fun getBeaconConfig(): BeaconConfigApi

    suspend fun getAgents(): List<BeaconAgent>

    /**
     * page is 1-based, as in PagingApi; paging.hasMore in the response tells whether page + 1
     * exists.
     */
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi

    /**
     * Paged in the same way as searchArticles.
     */
    suspend fun getConversations(page: Int): BeaconConversationsApi

    /**
     * Threads of one conversation, paged in the same way as searchArticles.
     */
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi

    /**
     * Success carries no data.
     */
    suspend fun sendArticleFeedback(articleId: String, articleFeedbackBodyApi: ArticleFeedbackBodyApi)

    /**
     * Returns nothing on success; a failure throws like the other calls.
     */
    suspend fun updateCustomField(fieldId: String, value: String)
}
