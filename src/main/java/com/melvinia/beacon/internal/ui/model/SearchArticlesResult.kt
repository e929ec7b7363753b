/*
 * FirstPage and NextPage carry docs plus hasMore, which tells whether a further page exists.
 * NoResults and SearchError keep the query. The object cases carry no data.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.domain.model.ArticleUI

/**
 * Results of an article search, page by page (pages are 1-based).
 */
sealed class SearchArticlesResult {
    object Loading : SearchArticlesResult()
    object Reset : SearchArticlesResult()
    object Empty : SearchArticlesResult()
    data class FirstPage(val docs: List<ArticleUI>, val hasMore: Boolean) : SearchArticlesResult()
    data class NextPage(val docs: List<ArticleUI>, val hasMore: Boolean) : SearchArticlesResult()
    data class NoResults(val query: String) : SearchArticlesResult()
    object NoMoreResults : SearchArticlesResult()
    data class SearchError(val query: String) : SearchArticlesResult()
    object MoreResultsError : SearchArticlesResult()
}
