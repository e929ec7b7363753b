/*
 * Coroutine exception handler that logs each uncaught throwable through Timber, then posts a
 * ViewState.ErrorState wrapping it to the reducer. The caller supplies the context key, which the
 * element base class uses to locate this handler within a coroutine context.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState;

import timber.log.Timber;

public final class NavigateExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    final CustomNavigateReducer reducer;

    public NavigateExceptionHandler(CoroutineContext.Key key, CustomNavigateReducer reducer) {
        super(key);
        this.reducer = reducer;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) {
        Timber.e(throwable, "CoRoutineExceptionHandler Caught " + throwable);
        this.reducer.postViewState(new ViewState.ErrorState(throwable));
    }
}
