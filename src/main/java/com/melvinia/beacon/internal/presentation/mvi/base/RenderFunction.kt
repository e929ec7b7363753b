/*
 * Adapts a view's render method to a plain state callback.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

internal class RenderFunction<S, E>(private val receiver: MviView<*, S, E>) : Function1<S, Unit> {
    override fun invoke(p1: S) {
        receiver.render(p1)
    }
}
