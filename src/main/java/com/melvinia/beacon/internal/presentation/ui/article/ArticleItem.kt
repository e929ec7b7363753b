/*
 * Entries of the article stack: a placeholder while loading, a loaded article with the customer's
 * rating if there is one, or a failed load as not found or error, each keyed by articleId.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi

/**
 * One entry of the article stack.
 */
internal sealed class ArticleItem {
    abstract val articleId: String

    data class Placeholder(override val articleId: String) : ArticleItem()

    /**
     * The id comes from the details. A null feedback means unrated, and the screen then offers the
     * rating bar.
     */
    data class Article(val articleDetails: ArticleDetailsApi, val feedback: Feedback? = null) : ArticleItem() {
        override val articleId: String
            get() = articleDetails.id

        enum class Feedback { Positive, Negative }
    }

    data class NotFound(override val articleId: String) : ArticleItem()
    data class Error(override val articleId: String) : ArticleItem()
}
