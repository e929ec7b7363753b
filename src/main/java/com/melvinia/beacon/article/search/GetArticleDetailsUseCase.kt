/*
 * Fetches one article by id, records an article-viewed event in the timeline cache, and returns
 * the article wrapped in a result. Exceptions from the fetch or the cache are returned as a
 * not-found or generic error result rather than thrown.
 */
package com.melvinia.beacon.article.search

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.cache.TimelineCache
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.extensions.is404
import retrofit2.HttpException

internal class GetArticleDetailsUseCase(
    private val repository: BeaconApi,
    private val tracker: TimelineCache
) {

    sealed class Result {
        data class Success(val articleDetailsApi: ArticleDetailsApi) : Result()
        object NotFound : Result()
        object Error : Result()
    }

    suspend operator fun invoke(articleId: String): Result {
        return try {
            val article = repository.getArticle(articleId)
            val articleEvent = TimelineEvent.ArticleViewed(
                id = article.name,
                url = article.url
            )
            // The event is added only after the fetch succeeds, and if adding throws, the whole
            // call becomes Error even though the article was loaded.
            tracker.add(articleEvent)
            Result.Success(article)
        } catch (exception: Exception) {
            // Only an HTTP 404 maps to NotFound; other status codes and non-HTTP failures become
            // Error.
            if (exception is HttpException && exception.is404()) {
                Result.NotFound
            } else {
                Result.Error
            }
        }
    }
}
