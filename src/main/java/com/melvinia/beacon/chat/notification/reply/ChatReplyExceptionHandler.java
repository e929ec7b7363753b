/*
 * Acts as a coroutine context element that logs any uncaught exception from its coroutine at error
 * level through Timber, labelled as coming from the chat reply handler.
 */
package com.melvinia.beacon.chat.notification.reply;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ChatReplyExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public ChatReplyExceptionHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Concatenation uses the exception's toString, so the log shows its class name as well as
        // the message.
        timber.log.Timber.e(exception, "ChatNotificationReplyHandler CoroutineExceptionHandler caught: " + exception);
    }
}
