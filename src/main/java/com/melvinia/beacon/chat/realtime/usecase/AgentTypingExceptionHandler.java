/*
 * Acts as a coroutine context element that logs any uncaught exception from its coroutine at error
 * level through Timber, labelled as coming from the agent typing use case.
 */
package com.melvinia.beacon.chat.realtime.usecase;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AgentTypingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public AgentTypingExceptionHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // If getMessage returns null, string concatenation puts the word null at the end of the
        // log text.
        timber.log.Timber.e(exception, " AgentTypingUseCase CoroutineExceptionHandler Caught " + exception.getMessage());
    }
}
