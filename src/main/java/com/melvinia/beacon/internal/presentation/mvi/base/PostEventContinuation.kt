/*
 * Holds an event and its reducer so the reducer's handleEffect can be invoked later with that
 * event.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import kotlinx.coroutines.CoroutineScope

internal typealias ViewEventReducer<E> = EffectHandler<E>

internal class PostEventContinuation<E>(
    private val scope: CoroutineScope,
    private val reducer: ViewEventReducer<E>,
    private val event: E
) {
    fun run() {
        reducer.handleEffect(event)
    }
}
