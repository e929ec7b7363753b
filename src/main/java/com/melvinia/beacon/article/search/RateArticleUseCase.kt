/*
 * Sends positive or negative feedback for an article to the API and reports the outcome as a
 * result instead of throwing. The feedback subtype picks the rating that is sent, and the HTTP
 * status of a failure decides between a conflict and a general failure.
 */
package com.melvinia.beacon.article.search

import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.NEGATIVE
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.POSITIVE
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.extensions.is409
import retrofit2.HttpException

internal class RateArticleUseCase(private val repository: BeaconApi) {

    /**
     * Both subtypes expose the article id through the shared abstract property, so invoke reads it
     * before branching on the type.
     */
    sealed class RateArticleFeedback {
        abstract val articleId: String
        data class Positive(override val articleId: String) : RateArticleFeedback()
        data class Negative(override val articleId: String) : RateArticleFeedback()
    }

    sealed class RateArticleResult {
        object Conflict : RateArticleResult()
        object Success : RateArticleResult()
        object Failure : RateArticleResult()
    }

    suspend operator fun invoke(feedback: RateArticleFeedback): RateArticleResult {
        return try {
            val articleId = feedback.articleId
            val rating = when (feedback) {
                is RateArticleFeedback.Positive -> POSITIVE
                is RateArticleFeedback.Negative -> NEGATIVE
            }
            repository.sendArticleFeedback(articleId, ArticleFeedbackBodyApi(rating))
            RateArticleResult.Success
        } catch (exception: Exception) {
            // A 409 response becomes Conflict, kept apart from other failures so callers can
            // handle it separately. Any other exception, whether HTTP or not, becomes Failure.
            if (exception is HttpException && exception.is409()) {
                RateArticleResult.Conflict
            } else {
                RateArticleResult.Failure
            }
        }
    }
}
