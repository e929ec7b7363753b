package com.melvinia.beacon.core.livedata

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * The previous-conversations screen's states: a first page, a further page, none, an e-mail the
 * server cannot take, or the list switched off.
 */
sealed class PreviousMessagesResult : ViewState {
    object Empty : PreviousMessagesResult()
    object InvalidEmail : PreviousMessagesResult()
    object Disabled : PreviousMessagesResult()
    data class Messages(val messages: List<ConversationPreviewApi>, val hasMore: Boolean) : PreviousMessagesResult()
    data class Update(val messages: List<ConversationPreviewApi>, val hasMore: Boolean) : PreviousMessagesResult()
}
