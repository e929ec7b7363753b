package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Adapters the reflective Kotlin factory can't supply.
 */
object BeaconCoreMoshiAdapters {
    fun get(): List<Any> = listOf(SuggestedArticleAdapter())

    /**
     * A suggestion is stored as SuggestedArticleJson: with an id it is a help doc, otherwise a link.
     */
    class SuggestedArticleAdapter {
        @ToJson
        fun toJson(article: SuggestedArticle): SuggestedArticleJson = when (article) {
            is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticleJson(id = article.id)
            is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticleJson(url = article.url, title = article.title)
        }

        @FromJson
        fun fromJson(json: SuggestedArticleJson): SuggestedArticle =
            if (json.id != null) SuggestedArticle.SuggestedArticleWithId(json.id)
            else SuggestedArticle.SuggestedArticleWithUrl(json.url.orEmpty(), json.title.orEmpty())
    }
}
