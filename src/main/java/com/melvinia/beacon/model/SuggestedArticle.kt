package com.melvinia.beacon.model

/**
 * An article the host app suggests instead of the beacon's default list: a help-doc id or a link.
 * Its stored JSON form is SuggestedArticleJson.
 */
sealed class SuggestedArticle {
    abstract fun isValid(): Boolean

    data class SuggestedArticleWithId(val id: String) : SuggestedArticle() {
        override fun isValid() = id.isNotBlank()
    }

    data class SuggestedArticleWithUrl(val url: String, val title: String) : SuggestedArticle() {
        override fun isValid() = url.isNotBlank() && title.isNotBlank()
    }
}
