/*
 * Runs an article search for one page and wraps the items in a SearchArticlesResult. A search
 * event goes to the timeline cache only when page 1 is requested. The API is then queried. The
 * page number, together with whether any items came back, picks Empty, FirstPage or NextPage.
 */
package com.melvinia.beacon.article.search

import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.cache.TimelineCache
import com.melvinia.beacon.internal.ui.model.SearchArticlesResult
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class ArticleSearchUseCase(
    private val repository: BeaconApi,
    private val tracker: TimelineCache
) {
    suspend fun search(
        query: String,
        page: Int
    ): SearchArticlesResult {
        if (page.isFirstPage()) {
            tracker.add(TimelineEvent.Search(query = query))
        }

        val articleSearch = repository.searchArticles(query, page)

        return when {
            // Only page 1 can give Empty, so an empty later page, say page 3, falls through to
            // NextPage with an empty list and its hasMore flag.
            page.isFirstPage() && articleSearch.items.isEmpty() -> SearchArticlesResult.Empty
            page.isFirstPage() -> SearchArticlesResult.FirstPage(articleSearch.items.toArticleDocs(), articleSearch.paging.hasMore)
            else -> SearchArticlesResult.NextPage(articleSearch.items.toArticleDocs(), articleSearch.paging.hasMore)
        }
    }

    private fun List<ArticleApi.ArticleDocPreview>.toArticleDocs() = map { preview -> ArticleUI.fromArticleSearch(preview) }
    private fun Int.isFirstPage() = this == 1
}
