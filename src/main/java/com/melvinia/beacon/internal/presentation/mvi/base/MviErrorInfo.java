/*
 * Read access to an error throwable and a loading flag.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface MviErrorInfo {
    Throwable getError();

    boolean isLoading();
}
