package com.melvinia.beacon.internal.presentation.mvi.base

/**
 * Adapts a view's reactTo method to a plain event callback.
 */
private class ReactToFunction<S, E>(private val receiver: MviView<S, E>) : Function1<E, Unit> {
    override fun invoke(p1: E) {
        receiver.reactTo(p1)
    }
}
