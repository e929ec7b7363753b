/*
 * Actions for the previous-conversations list and for setting the customer's e-mail.
 */
package com.melvinia.beacon.core.ui.state

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

/**
 * This is a separate type from core.ui.action.ConversationAction; the import decides which one a
 * file uses.
 */
sealed class ConversationAction : ViewAction {
    object LoadPreviousMessages : ConversationAction()
    data class LoadMoreMessages(val page: Int) : ConversationAction()
}

sealed class EmailAction : ViewAction {
    data class SetEmailAction(val email: String) : EmailAction()
}
