package com.melvinia.beacon.internal.core.model

/**
 * One article with its HTML body; linkedArticleIds maps the URLs of other articles linked from the
 * body to their ids.
 */
data class ArticleDetailsApi(
    val id: String,
    val name: String,
    val url: String,
    val text: String = "",
    val updatedAt: String? = null,
    val linkedArticleIds: Map<String, String> = emptyMap()
)
