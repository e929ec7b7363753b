package com.melvinia.beacon.core.state.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

/**
 * The article screen: the articles opened one from another, the shown one last.
 */
internal data class ArticleState(
    val showAskQuestion: Boolean,
    val articleStack: List<ArticleItem> = emptyList()
) : ViewState
