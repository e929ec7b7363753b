package com.melvinia.beacon.internal.core.model

/**
 * A help article in a list; a link suggestion from the host app has isLink set and its url only.
 */
data class ArticleApi(
    val id: String,
    val name: String,
    val url: String,
    val preview: String? = null,
    val isLink: Boolean = false
) {
    /**
     * A search hit.
     */
    data class ArticleDocPreview(
        val id: String,
        val name: String,
        val url: String,
        val preview: String? = null
    )
}
