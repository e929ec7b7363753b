/*
 * Empty abstract AndroidX ViewModel base with type parameters A, S and E.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

import androidx.lifecycle.ViewModel;

public abstract class MviViewModel<A, S, E> extends ViewModel {
}
