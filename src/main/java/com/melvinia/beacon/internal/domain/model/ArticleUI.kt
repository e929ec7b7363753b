package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.ArticleApi

/**
 * An article row on the home screen: a help doc (opened in the SDK) or a link (opened outside).
 */
data class ArticleUI(
    val id: String,
    val title: String,
    val preview: String?,
    val url: String,
    val isLink: Boolean = false
) {
    companion object {
        fun fromApi(article: ArticleApi) =
            ArticleUI(article.id, article.name, article.preview, article.url, article.isLink)

        fun fromArticleSearch(preview: ArticleApi.ArticleDocPreview) =
            ArticleUI(preview.id, preview.name, preview.preview, preview.url)
    }
}
