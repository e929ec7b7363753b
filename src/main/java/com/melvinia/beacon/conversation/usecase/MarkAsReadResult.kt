/*
 * Outcome of a mark-as-read call: success, or the caught failure.
 */
package com.melvinia.beacon.conversation.usecase

sealed class MarkAsReadResult {
    object Success : MarkAsReadResult()

    data class Error(
        val throwable: Throwable,
    ) : MarkAsReadResult()
}
