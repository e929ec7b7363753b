/*
 * Chooses the articles to suggest. Valid entries configured in the datastore, capped at five,
 * replace the default list, and when there are none the article list from the API is returned
 * instead. Id-based suggestions are fetched before conversion, while url-based ones are converted
 * directly.
 */
package com.melvinia.beacon.article.search

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

internal class GetArticleSuggestionsUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val suggestionConverter: BeaconArticlesSuggestionConverter
) {
    suspend operator fun invoke(): List<ArticleApi> {
        val suggestedArticles = datastore.suggestedArticles
            .filter { it.isValid() }
            .let {
                // Invalid entries are dropped before counting, so with seven valid entries the
                // first five in datastore order are kept and an info log notes the cut.
                if (it.size > 5) {
                    Timber.i("You cannot suggest more than 5 articles. Leaving the first 5 on the list.")
                    it.subList(0, 5)
                } else {
                    it
                }
            }

        return if (suggestedArticles.isEmpty()) {
            repository.getArticles()
        } else {
            getOverrideSuggestionArticles(suggestedArticles)
        }
    }

    private suspend fun getOverrideSuggestionArticles(
        suggestions: List<SuggestedArticle>
    ): List<ArticleApi> = suggestions.map {
        // Fetches run one after another inside map, so an exception from any fetch leaves invoke
        // with no partial list.
        when (it) {
            is SuggestedArticle.SuggestedArticleWithId -> {
                val article = repository.getArticle(it.id)
                suggestionConverter.map(article)
            }
            is SuggestedArticle.SuggestedArticleWithUrl -> {
                suggestionConverter.map(it)
            }
        }
    }
}
