package com.melvinia.beacon.internal.presentation.mvi.base

/**
 * Adapts a view's emitEvent method to a plain event callback.
 */
internal class ReactToFunction<S, E>(private val receiver: MviView<*, S, E>) : Function1<E, Unit> {
    override fun invoke(p1: E) {
        receiver.emitEvent(p1)
    }
}
