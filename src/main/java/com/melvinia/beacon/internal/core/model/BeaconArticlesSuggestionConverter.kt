/*
 * Turns article details and host-app link suggestions into ArticleApi list items.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

/**
 * Turns host-app suggestions into list items.
 */
class BeaconArticlesSuggestionConverter {
    /**
     * preview stays null and isLink stays false.
     */
    fun map(article: ArticleDetailsApi) = ArticleApi(id = article.id, name = article.name, url = article.url)

    /**
     * A link has no article id, so its url fills both id and url.
     */
    fun map(link: SuggestedArticle.SuggestedArticleWithUrl) =
        ArticleApi(id = link.url, name = link.title, url = link.url, isLink = true)
}
