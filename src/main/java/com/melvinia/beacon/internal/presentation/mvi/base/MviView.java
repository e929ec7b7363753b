/*
 * View contract: render draws a state S, and emitEvent receives an event E.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface MviView<A, S, E> {

    void render(S state);

    void emitEvent(E event);
}
