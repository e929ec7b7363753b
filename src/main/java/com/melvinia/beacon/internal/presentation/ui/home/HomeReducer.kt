/*
 * Drives the home screen: it loads the home configuration, runs article searches and maps each
 * search result to a SearchState that depends on the kind of configuration. GetBeacon and
 * OpenToSearch first call loadHomeConfig, and they go on only when it returns true; on false it
 * has already posted a state or sent an event. updateViewState reads the lateinit homeConfig, so
 * it is meant to run after a successful load. Search calls run on ioContext and their results are
 * applied on uiContext, and the page number picks between first-page and later-page outcomes.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.internal.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.internal.domain.usecase.RefreshConfigUseCase
import com.melvinia.beacon.article.search.ArticleSearchUseCase
import com.melvinia.beacon.internal.ui.model.HomeInitResult
import com.melvinia.beacon.internal.ui.model.HomeInitResult.AskAndAnswers
import com.melvinia.beacon.internal.ui.model.HomeInitResult.Ask
import com.melvinia.beacon.internal.domain.model.toAgentsUi
import com.melvinia.beacon.internal.ui.model.SearchArticlesResult
import com.melvinia.beacon.core.livedata.HomeAction.ArticlesClosed
import com.melvinia.beacon.core.livedata.HomeAction.DoSearch
import com.melvinia.beacon.core.livedata.HomeAction.GetBeacon
import com.melvinia.beacon.core.livedata.HomeAction.OpenArticle
import com.melvinia.beacon.core.livedata.HomeAction.OpenArticleLink
import com.melvinia.beacon.core.livedata.HomeAction.OpenToSearch
import com.melvinia.beacon.core.livedata.HomeAction.Reset
import com.melvinia.beacon.core.livedata.SearchState
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

internal class HomeReducer(
    private val homeInitUseCase: HomeInitUseCase,
    private val searchArticlesUseCase: ArticleSearchUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val chatState: ChatStateManager,
    private val refreshConfigUseCase: RefreshConfigUseCase,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    // The scope carries only the exception handler, no Job of its own
    private val scope = GlobalScope + CoroutineExceptionHandler { _, throwable ->
        postViewState(ViewState.ErrorState(throwable))
    }
    /**
     * Only loadHomeConfig assigns this, after a successful refresh while chat is inactive;
     * ArticlesClosed checks whether it is set before using it.
     */
    lateinit var homeConfig: HomeInitResult

    override fun handleAction(
        action: ViewAction,
        previousState: ViewState
    ) {
        when (action) {
            is GetBeacon -> {
                // Loading is used as the trigger here because updateViewState turns it into the
                // suggestions view for Answers and AskAndAnswers configs.
                scope.launch(uiContext) {
                    val loaded = withContext(ioContext) { loadHomeConfig(action.signature) }
                    if (loaded) {
                        updateViewState(SearchArticlesResult.Loading)
                    }
                }
            }
            is OpenToSearch -> {
                // Posted before the coroutine starts, so the view shows progress while the config
                // loads and the search runs.
                postViewState(ViewState.Loading)

                scope.launch(ioContext) {
                    if (loadHomeConfig(action.signature)) {
                        val query = action.searchTerm
                        try {
                            // OpenToSearch always searches page 1, so a null result gives
                            // NoResults(query) and a failure gives SearchError(query), never the
                            // later-page variants.
                            val result = searchArticlesUseCase.search(query, 1)
                            withContext(uiContext) {
                                if (result == null) showNoResults(query, 1) else updateViewState(result)
                            }
                        } catch (error: Exception) {
                            withContext(uiContext) { showSearchError(query, 1) }
                        }
                    }
                }
            }
            is OpenArticleLink -> {
                externalLinkHandler.open(action.url)
            }
            is OpenArticle -> {
                sendViewEvent(HomeEvent.OpenUrl(action.url))
            }
            is ArticlesClosed -> {
                val destinationHomeTab = action.destinationHomeTab
                // With a loaded config, a tab event is sent only when a destination is given and
                // no state changes otherwise; without a config the screen falls back to Idle.
                when {
                    ::homeConfig.isInitialized -> {
                        if (destinationHomeTab != null) {
                            sendViewEvent(HomeEvent.ShowTab(destinationHomeTab))
                        }
                    }
                    else -> postViewState(ViewState.Idle)
                }
            }
            is DoSearch -> {
                scope.launch(uiContext) {
                    try {
                        // Only the search call runs on ioContext; mapping the result and any error
                        // state happen back on uiContext.
                        val result = withContext(ioContext) { searchArticlesUseCase.search(action.query, action.page) }
                        if (result == null) showNoResults(action.query, action.page) else updateViewState(result)
                    } catch (error: Exception) {
                        showSearchError(action.query, action.page)
                    }
                }
            }
            is Reset -> {
                updateViewState(SearchArticlesResult.Reset)
            }
        }
    }

    private fun showNoResults(query: String, page: Int) {
        // Page 1 with a null result gives NoResults(query); page 2 or higher gives NoMoreResults.
        // A page of 0 or less also counts as a first page.
        updateViewState(if (page > 1) SearchArticlesResult.NoMoreResults else SearchArticlesResult.NoResults(query))
    }

    private fun showSearchError(query: String, page: Int) {
        // Uses the same page rule as showNoResults: page 3 failing gives MoreResultsError, page 1
        // gives SearchError(query).
        updateViewState(if (page > 1) SearchArticlesResult.MoreResultsError else SearchArticlesResult.SearchError(query))
    }

    /**
     * Returns true only when the refresh succeeds, chat is not active and homeInitUseCase returns.
     * Every false path has already signalled the view: a Refresh event, SearchState.Empty or an
     * ErrorState.
     */
    internal suspend fun loadHomeConfig(signature: String): Boolean {
        return try {

            when (val refreshResult = refreshConfigUseCase()) {
                is RefreshConfigUseCase.Result.Error -> {
                    // Rethrowing sends refresh failures into the same catch block as init
                    // failures, so both are reported the same way.
                    throw refreshResult.exception
                }
                is RefreshConfigUseCase.Result.Success -> {
                    if (chatState.isActive()) {
                        // While a chat is active homeConfig is left unchanged, and the view is
                        // told to refresh instead of being shown home content.
                        withContext(uiContext) { sendViewEvent(HomeEvent.Refresh) }
                        false
                    } else {
                        homeConfig = homeInitUseCase(signature)
                        true
                    }
                }
            }
        } catch (error: Throwable) {
            when (error) {
                is NoHomeContentException -> {
                    // Missing home content is shown as an empty search state, not as an error.
                    postViewState(SearchState.Empty)
                }
                else -> postViewState(ViewState.ErrorState(error))
            }
            false
        }
    }

    /**
     * For an Ask config the result is ignored, so the view depends only on home data. Whether the
     * customer has previous conversations is read from the datastore, where the init stored it.
     */
    private fun updateViewState(result: SearchArticlesResult) {
        val newViewState = when (val home = homeConfig) {
            is Ask -> {
                val hasPreviousMessages = datastore.hasPreviousConversations()
                // An Ask config with no previous conversations and no available chat agents falls
                // back to Idle.
                if (hasPreviousMessages || home.chatAgentsAvailable)
                    SearchState.Ask(
                        hasPreviousMessages,
                        home.chatAgentsAvailable,
                        home.agents.toAgentsUi()
                    )
                else
                    SearchState.Idle
            }
            is HomeInitResult.Answers -> {
                when (result) {
                    // For an Answers config, Loading and Reset both show the configured
                    // suggestions; any other result is wrapped as search content.
                    SearchArticlesResult.Loading,
                    SearchArticlesResult.Reset -> SearchState.AnswerContent.WithSuggestions(
                        home.suggestions
                    )
                    else -> SearchState.AnswerContent.WithSearch(result)
                }
            }
            is AskAndAnswers -> {
                // Unlike the Ask branch, the ask section is always built here, whatever the
                // previous-conversation and agent flags say.
                val ask = SearchState.Ask(
                    datastore.hasPreviousConversations(),
                    home.chatAgentsAvailable,
                    home.agents.toAgentsUi()
                )
                val suggestions = SearchState.AnswerContent.WithSuggestions(home.suggestions)

                when (result) {
                    SearchArticlesResult.Loading -> {
                        SearchState.Answer.WithSuggestions(
                            ask,
                            suggestions,
                            home.focusMode
                        )
                    }
                    // Reset shows the same suggestions as Loading, but with NEUTRAL focus in place
                    // of the config's focusMode.
                    SearchArticlesResult.Reset -> SearchState.Answer.WithSuggestions(
                        ask,
                        suggestions,
                        FocusMode.NEUTRAL
                    )
                    else -> {
                        SearchState.Answer.WithSearch(
                            ask,
                            SearchState.AnswerContent.WithSearch(result),
                            home.focusMode
                        )
                    }
                }
            }
        }
        setViewState(newViewState)
    }
}
