/*
 * Effect handler for C that also renders states of type S.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface ViewStateHandler<A, S, C> extends EffectHandler<C> {

    void renderState(S state);
}
