/*
 * Holds a state and its reducer so that run later hands that state to the reducer's renderState.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import kotlinx.coroutines.CoroutineScope

internal typealias ViewStateReducer<S> = ViewStateHandler<*, S, *>

internal class PostStateContinuation<S>(
    private val scope: CoroutineScope,
    private val reducer: ViewStateReducer<S>,
    private val state: S
) {
    fun run() {
        reducer.renderState(state)
    }

}
