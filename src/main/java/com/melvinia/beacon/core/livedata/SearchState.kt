/*
 * Models the search screen's view states as one closed hierarchy: empty and idle singletons, an
 * Ask state carrying message history and chat-agent availability, bare answer content, and Answer
 * states that pair an Ask with either suggested articles or a search result plus a focus mode.
 */
package com.melvinia.beacon.core.livedata

import com.melvinia.beacon.contactform.config.AgentsUi
import com.melvinia.beacon.internal.ui.model.SearchArticlesResult
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode

sealed class SearchState : ViewState {
    object Empty : SearchState()
    object Idle : SearchState()

    data class Ask(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: AgentsUi
    ) : SearchState()

    /**
     * AnswerContent extends SearchState itself, so content alone can also be emitted as a state.
     */
    sealed class AnswerContent : SearchState() {

        data class WithSuggestions(
            val suggestions: List<ArticleUI>
        ) : AnswerContent()

        data class WithSearch(
            val searchResult: SearchArticlesResult
        ) : AnswerContent()
    }

    /**
     * Each Answer keeps the Ask it replies to, so the ask data stays with the answer.
     */
    sealed class Answer : SearchState() {
        data class WithSearch(
            val ask: Ask,
            val answer: AnswerContent.WithSearch,
            val focusMode: FocusMode
        ) : Answer()

        data class WithSuggestions(
            val ask: Ask,
            val answer: AnswerContent.WithSuggestions,
            val focusMode: FocusMode
        ) : Answer()
    }
}
