package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.internal.presentation.ui.home.HomeScreen

/**
 * A one-off instruction from a reducer to its screen.
 */
interface ViewEvent {
    object Dismiss : ViewEvent
    data class Navigate(val screen: HomeScreen) : ViewEvent
    object UnknownAttachmentError : ViewEvent
    object AttachmentSizeExceededError : ViewEvent
    data class MessageError(val message: String?) : ViewEvent
}
