/*
 * A coroutine context element registered under the key passed in. It turns any exception that
 * reaches it into a ReplyError state, posted through the reducer.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * A failure in the reply screen's coroutines reaches the screen as ReplyError.
 */
class ReplyExceptionContext(
    key: CoroutineContext.Key<CoroutineExceptionHandler>,
    private val reducer: BaseBeaconViewStateReducer
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The exception goes into the state and is not thrown again.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        reducer.postViewState(ReplyResult.ReplyError(exception))
    }
}
