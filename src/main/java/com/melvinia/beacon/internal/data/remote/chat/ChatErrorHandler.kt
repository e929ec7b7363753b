package com.melvinia.beacon.internal.data.remote.chat

import timber.log.Timber

/**
 * Where chat use cases send failures they do not rethrow.
 */
class ChatErrorHandler {

    fun handleError(throwable: Throwable) {
        Timber.e(throwable, "Chat error: ${throwable.message}")
    }

    fun onError(throwable: Throwable) = handleError(throwable)
}
