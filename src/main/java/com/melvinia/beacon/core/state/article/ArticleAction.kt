package com.melvinia.beacon.core.state.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

internal sealed class ArticleAction : ViewAction {
    data class OpenArticle(val articleId: String) : ArticleAction()

    /**
     * A link in the shown article; links maps the URLs of other articles to their ids.
     */
    data class LinkClicked(val linkKey: String, val links: Map<String, String>?) : ArticleAction()
    object Back : ArticleAction()
    object Refresh : ArticleAction()
    data class RatePositive(val articleId: String) : ArticleAction()
    data class RateNegative(val articleId: String) : ArticleAction()
    object AnswerTapped : ArticleAction()
    object AskTapped : ArticleAction()
}
