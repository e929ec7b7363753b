/*
 * Runs the article screen's state: handleAction turns each incoming action into an article load,
 * an opened link, a pop of the back stack, a refresh or a rating. The screen's data is a stack of
 * ArticleItem values held in the ArticleState view state, read and written only through
 * getArticleStack and setArticleStack. Loads and ratings run in scope, which switches to ioContext
 * for use-case calls and writes state on uiContext. ArticleMemoryCache follows the stack: pushes
 * cache or touch an entry, and Back evicts the popped one.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.article.search.GetArticleDetailsUseCase
import com.melvinia.beacon.article.search.RateArticleUseCase
import com.melvinia.beacon.article.search.RateArticleUseCase.RateArticleFeedback
import com.melvinia.beacon.core.state.article.ArticleAction
import com.melvinia.beacon.core.state.article.ArticleState
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeScreen
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ArticleReducer(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val rateArticleUseCase: RateArticleUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    beaconDataStore: BeaconDatastore,
    private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception escaping a coroutine launched here replaces the whole screen with
     * ViewState.Hidden, so a failed load leaves no placeholder showing.
     */
    private val scope = CoroutineScope(CoroutineExceptionHandler { _, _ ->
        setViewState(ViewState.Hidden)
    })

    init {
        // The ask option shows when messaging is off or chat is off; it is hidden only when both
        // are enabled.
        setViewState(ArticleState(showAskQuestion = !beaconDataStore.isMessagingEnabled() || !beaconDataStore.config.messaging.chatEnabled))
    }

    override fun handleAction(
        action: ViewAction,
        previousState: ViewState,
    ) {
        when (action) {
            is ArticleAction.OpenArticle -> {
                loadArticle(action.articleId)
            }
            is ArticleAction.LinkClicked -> {
                // Some article links navigate to other articles, intercept those.
                val linkUrl = action.linkKey
                // A link key that maps to an article ID opens in place; a null map or a missing
                // key goes to the external handler.
                val articleId = action.links?.get(linkUrl)

                if (articleId != null) {
                    loadArticle(articleId)
                } else {
                    externalLinkHandler.open(linkUrl)
                }
            }
            is ArticleAction.Back -> {
                val currentStack = getArticleStack()

                val clearStack = {
                    postViewEvent(ClearStackEvent)
                }

                // Pops the top item and evicts it from the cache, e.g. [A, B] becomes [A] with B
                // evicted. If the stack ends up empty, including when it was already empty,
                // ClearStackEvent is posted before the empty stack is stored.
                val newItems = currentStack.toMutableList()
                if (newItems.isNotEmpty()) {
                    val item = newItems.removeAt(newItems.lastIndex)
                    articleMemoryCache.evict(item.articleId)
                }

                if (newItems.isEmpty()) {
                    clearStack.invoke()
                }

                setArticleStack(newItems)
            }
            is ArticleAction.Refresh -> {
                // Reloads the top article from the network, skipping the cache. With an empty
                // stack nothing happens.
                val currentArticle = getArticleStack().lastOrNull()
                currentArticle
                    ?.articleId
                    ?.let { loadArticle(it, true) }
            }
            is ArticleAction.RatePositive -> {
                val feedback = RateArticleFeedback.Positive(action.articleId)
                // Launched on uiContext so the shown rating changes before the use call moves to
                // ioContext.
                scope.launch(uiContext) {
                    rateArticle(feedback)
                }
            }
            is ArticleAction.RateNegative -> {
                val feedback = RateArticleFeedback.Negative(action.articleId)
                scope.launch(uiContext) {
                    rateArticle(feedback)
                }
            }
            is ArticleAction.AnswerTapped -> {
                sendViewEvent(ViewEvent.Navigate(HomeScreen.ANSWER))
            }
            is ArticleAction.AskTapped -> {
                sendViewEvent(ViewEvent.Navigate(HomeScreen.ASK))
            }
            else -> setViewState(ViewState.Hidden)
        }
    }

    /**
     * The stack shows the rating before the use case runs. An exception from the use case reaches
     * the scope handler and hides the view; the shown rating is not reverted.
     */
    private suspend fun rateArticle(feedback: RateArticleFeedback) {
        val rating = when (feedback) {
            is RateArticleFeedback.Positive -> ArticleItem.Article.Feedback.Positive
            is RateArticleFeedback.Negative -> ArticleItem.Article.Feedback.Negative
        }
        updateLastArticle(rating)

        withContext(ioContext) {
            rateArticleUseCase(feedback)
        }
    }

    private fun loadArticle(articleId: String, forceNetworkReload: Boolean = false, showPlaceholder: Boolean = true) {
        scope.launch(uiContext) {

            // A cache hit pushes a copy and only touches its entry. A miss shows a placeholder,
            // fetches, and maps Success, NotFound and Error to their item types.
            val cachedResult = if (forceNetworkReload) null else articleMemoryCache.getArticle(articleId)
            if (cachedResult != null) {
                setArticleStack(cachedResult.copy().pushToStack(getArticleStack(), useCacheIfAvailable = true))
            } else {
                if (showPlaceholder) {
                    setArticleStack(ArticleItem.Placeholder(articleId).pushToStack(getArticleStack()))
                }

                val newArticleStack = withContext(ioContext) {
                    val useCase = getArticleDetailsUseCase(articleId)

                    val result = when (useCase) {
                        is GetArticleDetailsUseCase.Result.Success -> ArticleItem.Article(useCase.articleDetailsApi)
                        is GetArticleDetailsUseCase.Result.NotFound -> ArticleItem.NotFound(articleId)
                        is GetArticleDetailsUseCase.Result.Error -> ArticleItem.Error(articleId)
                    }

                    // The stack is read again after the fetch, so it reflects changes made while
                    // loading. A placeholder with the same ID on top is replaced, e.g. [A,
                    // Placeholder(B)] becomes [A, Article(B)].
                    result.pushToStack(getArticleStack(), useCacheIfAvailable = false)
                }

                setArticleStack(newArticleStack)
            }
        }
    }

    private fun ArticleItem.pushToStack(
        list: List<ArticleItem>,
        useCacheIfAvailable: Boolean = false,
    ): List<ArticleItem> {
        val articleId = this.articleId

        // Make sure article ID is cached.
        if (useCacheIfAvailable) {
            articleMemoryCache.touch(articleId)
        } else {
            articleMemoryCache.cache(this)
        }

        var newStack = list.toMutableList()
        val lastItem = newStack
            .lastOrNull()
            ?.articleId

        // Pushing the ID already on top replaces it instead of stacking a duplicate: [A, B] plus
        // B' gives [A, B'], while plus C gives [A, B, C].
        if (articleId == lastItem) {
            val lastIndex = newStack.lastIndex
            newStack[lastIndex] = this
        } else {
            newStack.add(this)
        }

        // If the new article isn't in the cache, rebuild the stack from the cache, dropping items without a cached entry.
        if (useCacheIfAvailable || this !is ArticleItem.Article || articleMemoryCache.contains(articleId)) return newStack

        newStack = newStack
            .mapNotNull {
                // Each kept item becomes the cache's version of it, not the one that was in the
                // stack.
                articleMemoryCache.get(it.articleId)
            }
            .toMutableList()

        return newStack
    }

    private fun updateLastArticle(feedback: ArticleItem.Article.Feedback) {
        // Only an Article on top takes feedback. A Placeholder, NotFound or Error on top leaves
        // the stack unchanged.
        val article = getArticleStack().lastOrNull() as? ArticleItem.Article
        article?.let {
            // Passing useCacheIfAvailable = false writes the rated copy into the cache, so a later
            // cache hit shows the rating.
            val newStack = it.copy(feedback = feedback).pushToStack(getArticleStack(), useCacheIfAvailable = false)
            setArticleStack(newStack)
        }
    }

    private fun setArticleStack(list: List<ArticleItem>) {
        (getViewState() as? ArticleState)?.copy(articleStack = list)?.let {
            setViewState(it)
        }
    }

    private fun getArticleStack(): List<ArticleItem> {
        // When the view state is not an ArticleState, this returns an empty list, so callers see
        // an empty stack.
        return (getViewState() as? ArticleState)?.articleStack ?: emptyList()
    }
}
