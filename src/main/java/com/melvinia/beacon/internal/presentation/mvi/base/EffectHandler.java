/*
 * Contract for a receiver of effects of type C, one call per effect.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface EffectHandler<C> {

    void handleEffect(C effect);
}
