/*
 * Acts as a coroutine context element that logs any uncaught exception from its coroutine at error
 * level through Timber, labelled as coming from the Pusher service.
 */
package com.melvinia.beacon.internal.data.realtime.pusher;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PusherExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public PusherExceptionHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Concatenation uses the exception's toString, so the log shows its class name as well as
        // the message.
        timber.log.Timber.e(exception, "PusherService CoroutineExceptionHandler Caught " + exception);
    }
}
