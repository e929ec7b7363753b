package com.melvinia.beacon.internal.data.remote.chat

/**
 * A chat API call failed. code is the HTTP status, or 0 when no answer came.
 */
class ChatApiException(
    message: String,
    val code: Int = 0,
    cause: Throwable? = null
) : Exception(message, cause)
