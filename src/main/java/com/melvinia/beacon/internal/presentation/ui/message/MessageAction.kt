/*
 * Reducer actions carrying the contact form's values: SendMessage submits them and Input reports
 * them as edited.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.contactform.config.FormFieldValues
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class MessageAction : ViewAction {
    data class SendMessage(val formValues: FormFieldValues) : MessageAction()
    data class Input(val formFieldValues: FormFieldValues) : MessageAction()
}
