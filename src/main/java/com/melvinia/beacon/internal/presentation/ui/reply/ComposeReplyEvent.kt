/*
 * One-off events of the reply screen: an empty reply, a subject validity check, and the answer on
 * whether another attachment fits.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

sealed class ComposeReplyEvent : ViewEvent {
    object EmptyReply : ComposeReplyEvent()
    data class SubjectValidity(val isValid: Boolean) : ComposeReplyEvent()
    object AttachmentLimitReached : ComposeReplyEvent()
    object AttachmentLimitNotReached : ComposeReplyEvent()
}
