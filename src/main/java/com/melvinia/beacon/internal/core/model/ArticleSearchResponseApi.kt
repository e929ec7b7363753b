package com.melvinia.beacon.internal.core.model

data class ArticleSearchResponseApi(
    val items: List<ArticleApi.ArticleDocPreview>,
    val paging: PagingApi
)

/**
 * Paging of a list response; pages are 1-based.
 */
data class PagingApi(
    val page: Int = 1,
    val hasMore: Boolean = false
)
