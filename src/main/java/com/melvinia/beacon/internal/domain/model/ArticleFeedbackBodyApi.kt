/*
 * The body of an article rating, which is either positive or negative.
 */
package com.melvinia.beacon.internal.domain.model

data class ArticleFeedbackBodyApi(val rating: ArticleFeedbackRatingApi) {
    enum class ArticleFeedbackRatingApi {
        POSITIVE,
        NEGATIVE
    }
}
