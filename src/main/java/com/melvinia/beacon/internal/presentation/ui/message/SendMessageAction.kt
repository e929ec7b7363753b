/*
 * Actions and one-off events of the contact-form screen. Field edits, attachments, form loading,
 * pre-filling and sending are actions for its reducer. The screen hears back through events about
 * attachments and the conversation toggle, and through ConversationSent with the reply address.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.model.PreFilledForm

/**
 * What the contact-form screen asks of its reducer.
 */
sealed class SendMessageAction : ViewAction {
    object Back : SendMessageAction()
    data class AddAttachment(val uri: Uri) : SendMessageAction()
    object SendClicked : SendMessageAction()
    data class RemoveAttachment(val name: String) : SendMessageAction()
    object FormRequest : SendMessageAction()
    object FormRetry : SendMessageAction()
    /**
     * Wraps a MessageAction.SendMessage, so the submitted form travels as one FormFieldValues.
     */
    data class Submit(val message: MessageAction.SendMessage) : SendMessageAction()
    data class NameChanged(val name: String) : SendMessageAction()
    data class SubjectChanged(val subject: String) : SendMessageAction()
    data class MessageChanged(val message: String) : SendMessageAction()
    data class EmailChanged(val email: String) : SendMessageAction()
    /**
     * Pairs a custom field with its new value, so one action serves every custom field.
     */
    data class CustomFieldChanged(val field: CustomField, val value: CustomFieldValue) : SendMessageAction()
    data class PreFill(val form: PreFilledForm) : SendMessageAction()
    /**
     * Carries no data; the events ConversationOpened and ConversationClosed below report the
     * resulting state.
     */
    object ConversationToggle : SendMessageAction()
}

/**
 * Events the reducer sends once: whether another attachment may be added, and whether the
 * conversation part is open or closed.
 */
sealed class SendMessageViewEvent : ViewEvent {
    object AttachmentAllowed : SendMessageViewEvent()
    object AttachmentLimitReached : SendMessageViewEvent()
    object ConversationOpened : SendMessageViewEvent()
    object ConversationClosed : SendMessageViewEvent()
}

/** The message became a conversation; replies go to this e-mail. */
data class ConversationSent(val email: String) : ViewEvent
