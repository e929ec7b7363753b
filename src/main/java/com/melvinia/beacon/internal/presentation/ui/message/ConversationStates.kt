package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * A contact-form message became a conversation (for the e-mail replies go to), or it failed.
 */
sealed class ConversationStates : ViewState {
    data class Created(val email: String) : ConversationStates()
    class Failed(exception: Throwable) : ViewState.ErrorState(exception)
}
