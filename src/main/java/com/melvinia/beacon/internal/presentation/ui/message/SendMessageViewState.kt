package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.contactform.config.AgentsUi
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.contactform.config.MissingFields
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.PreFilledForm

/**
 * The contact form's states: loading, then the form itself (its attachments keyed by name, the
 * custom fields' values keyed by field id).
 */
sealed class SendMessageViewState : ViewState {
    object MessageFormLoading : SendMessageViewState()

    data class MessageForm(
        val agents: AgentsUi,
        val customFields: List<CustomField>,
        val config: ContactFormConfigApi,
        val attachments: Map<String, Attachment>,
        val missingFields: MissingFields,
        val sending: Boolean,
        val prefilledForm: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = prefilledForm.customFieldValues.toMutableMap(),
        val isValid: Boolean = true,
        val isEmailRequired: Boolean = true
    ) : SendMessageViewState()
}

/**
 * The outcomes of sending the form other than the conversation it creates.
 */
sealed class MessageViewState : ViewState {
    data class AttachmentUploadFailed(val attachmentName: String) : MessageViewState()
    data class ValidationFailed(val missingFields: MissingFields) : MessageViewState()
    class Error(exception: Throwable) : ViewState.ErrorState(exception)
}

/** The form could not be loaded (agents or custom fields). */
object FormLoadingError : ViewState

/** A use case's result: its data or what it threw. */
sealed class HSResult<out T> {
    data class Success<T>(val data: T) : HSResult<T>()
    data class Error(val exception: Throwable) : HSResult<Nothing>()
}
