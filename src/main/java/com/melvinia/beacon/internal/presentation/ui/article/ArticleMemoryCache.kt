package com.melvinia.beacon.internal.presentation.ui.article

/**
 * The last articles loaded, by id; the least recently used one goes when it is full.
 */
internal class ArticleMemoryCache(private val maxSize: Int = 10) {

    private val items = object : LinkedHashMap<String, ArticleItem>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ArticleItem>) = size > maxSize
    }

    fun cache(item: ArticleItem) {
        items[item.articleId] = item
    }

    fun get(articleId: String): ArticleItem? = items[articleId]

    fun getArticle(articleId: String): ArticleItem.Article? = items[articleId] as? ArticleItem.Article

    fun touch(articleId: String) {
        items[articleId]
    }

    fun contains(articleId: String) = items.containsKey(articleId)

    fun evict(articleId: String) {
        items.remove(articleId)
    }
}
