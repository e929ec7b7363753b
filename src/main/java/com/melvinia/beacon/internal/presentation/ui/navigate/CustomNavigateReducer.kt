/*
 * Runs the navigation helper off the UI context and publishes its result as the view state.
 * handleAction reacts only to Navigate actions: it launches on uiContext, switches to ioContext
 * for the helper, then sets the state back on uiContext.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.core.presentation.livedata.InitChatFromCacheUseCase
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class CustomNavigateReducer(
    private val customNavigateHelper: CustomNavigateHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Exceptions not caught by the helper, such as one from saving the session id, become
     * ErrorState instead of escaping the scope.
     */
    private val scope = CoroutineScope(
        CoroutineExceptionHandler { _, throwable ->
            setViewState(ViewState.ErrorState(throwable))
        }
    )

    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when (action) {
            is InitChatFromCacheUseCase.Navigate -> {
                val selector = action.selector
                val screenId = action.screenId

                scope.launch(uiContext) {
                    val newState = withContext(ioContext) {
                        customNavigateHelper(selector, screenId)
                    }
                    // withContext has returned to uiContext, so the state is set there.
                    setViewState(newState)
                }
            }
        }
    }
}
