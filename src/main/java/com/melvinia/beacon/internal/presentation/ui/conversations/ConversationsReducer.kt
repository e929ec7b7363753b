/*
 * Turns conversation view actions into background use-case calls and posts each call's outcome as
 * a view state. handleAction sends each of its three action types to executeUseCase, which
 * launches the given block on ioContext inside a scope made of GlobalScope plus an exception
 * handler. An Exception caught in the block goes to the onError callback, which posts an
 * ErrorState. Any other throwable reaches the scope's handler, which posts the same kind of state.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.conversation.usecase.SetEmailForConversationsUseCase
import com.melvinia.beacon.conversation.usecase2.ShowPreviousMessagesUseCase
import com.melvinia.beacon.core.ui.state.ConversationAction.LoadMoreMessages
import com.melvinia.beacon.core.ui.state.ConversationAction.LoadPreviousMessages
import com.melvinia.beacon.core.ui.state.EmailAction.SetEmailAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class ConversationsReducer(
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setEmailForConversationsUseCase: SetEmailForConversationsUseCase,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) : BaseBeaconViewStateReducer() {

    // The scope carries only the exception handler, no Job of its own
    private val scope = GlobalScope + CoroutineExceptionHandler { _, throwable ->
        postViewState(ViewState.ErrorState(throwable))
    }

    /**
     * previousState is never read, so every new state comes only from the use-case result or the
     * error.
     */
    override fun handleAction(
        action: ViewAction,
        previousState: ViewState
    ) {
        when (action) {
            is LoadPreviousMessages -> {
                // LoadPreviousMessages calls the use case with no argument, while LoadMoreMessages
                // passes the page carried by the action.
                executeUseCase(
                    { postViewState(showPreviousMessagesUseCase()) },
                    { error -> postViewState(ViewState.ErrorState(error)) }
                )
            }
            is LoadMoreMessages -> {
                executeUseCase(
                    { postViewState(showPreviousMessagesUseCase(action.page)) },
                    { error -> postViewState(ViewState.ErrorState(error)) }
                )
            }
            is SetEmailAction -> {
                executeUseCase(
                    { postViewState(setEmailForConversationsUseCase(action.email)) },
                    { error -> postViewState(ViewState.ErrorState(error)) }
                )
            }
        }
    }

    /**
     * Returns at once without waiting for the work; the result arrives later through whatever the
     * block itself posts.
     */
    private fun executeUseCase(
        block: suspend () -> Unit,
        onError: (Exception) -> Unit
    ) {
        scope.launch(ioContext) {
            try {
                block.invoke()
            } catch (error: Exception) {
                // Only Exception subclasses are handled here; an Error thrown by the block skips
                // onError and goes to the scope's handler.
                onError(error)
            }
        }
    }

}
