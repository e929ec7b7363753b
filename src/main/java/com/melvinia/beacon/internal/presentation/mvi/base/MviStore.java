/*
 * Empty abstract base class carrying the type parameters A, S and E.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public abstract class MviStore<A, S, E> {
}
