/*
 * Checks a send-message action and, if it passes, saves the user's details, uploads attachments
 * and creates the conversation. Checking builds MissingFields from the form values, the stored
 * name and the contact form config. Any missing field returns ValidationFailed without writing to
 * the datastore. The name and email are saved before the upload, so they stay saved even if the
 * upload or the conversation creation fails. Only a Created result clears the saved draft and
 * temporary attachments; cancellation is rethrown and other failures become view states.
 */
package com.melvinia.beacon.conversation.usecase2

import com.bravirio.de.utils.Helpers
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversation.usecase.AttachmentUploadException
import com.melvinia.beacon.conversation.usecase.ConversationAttachmentUploaderUseCase
import com.melvinia.beacon.conversation.usecase.CreateConversationUseCase
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.contactform.config.MissingFields
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.message.ConversationStates
import com.melvinia.beacon.internal.presentation.ui.message.MessageAction
import com.melvinia.beacon.internal.presentation.ui.message.MessageViewState
import kotlin.coroutines.cancellation.CancellationException

internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversationUseCase,
    private val attachmentUploader: ConversationAttachmentUploaderUseCase,
    private val attachmentHelper: AttachmentHelper,
) {

    suspend operator fun invoke(
        action: MessageAction.SendMessage,
        attachments: List<Attachment>,
    ): ViewState {
        val config = datastore.contactFormConfig
        val formValues = action.formValues

        // A field counts as missing when it is required and its value equals emptyCustomFieldValue
        // or has blank text; a required field holding " " is listed, an optional empty one is not.
        val missingCustomFields =
            formValues.fields
                .filter { it.value == emptyCustomFieldValue || it.value.value.isBlank() }
                .filter { it.key.required }
                .keys
                .toList()

        // The name is required only when none is stored and the config shows it, and the email
        // only when isEmailRequired holds and the form email fails Helpers.isValidEmail; the
        // message is always required.
        val missingFields =
            MissingFields(
                nameMissing = datastore.name.isEmpty() && config.showName && formValues.name.isBlank(),
                subjectMissing = config.showSubject && formValues.subject.isBlank(),
                messageMissing = formValues.message.isBlank(),
                emailMissing = datastore.isEmailRequired() && !Helpers.isValidEmail(formValues.email),
                missingRequiredCustomFields = missingCustomFields
            )

        val formValidationResult =
            FormValidationResult(
                isValid = missingFields.hasNoMissingFields(),
                missingFields = missingFields
            )

        return if (formValidationResult.isValid) {
            try {
                val email = formValues.email
                // A stored name wins over the typed one.
                val name = when {
                    datastore.name.isNotEmpty() -> datastore.name
                    else -> formValues.name
                }
                // emailMissing is false whenever email is not required, so shouldSaveEmail is then
                // true, but it is only read in the email-required branch.
                val shouldSaveEmail = !formValidationResult.missingFields.emailMissing
                val shouldSaveName = !formValidationResult.missingFields.nameMissing

                // When email is not required, only the name is written; the form email then
                // reaches createConversation only through formValues.
                when {
                    datastore.isEmailRequired() -> {
                        if (shouldSaveEmail) {
                            datastore.setEmail(email)
                        }

                        if (shouldSaveName) {
                            datastore.name = name
                        }
                    }
                    shouldSaveName -> datastore.name = name
                }

                // formValues is changed so createConversation sees the uploaded attachments; if
                // this throws AttachmentUploadException, no conversation is created and the
                // failing attachment's name is reported.
                formValues.attachments = attachmentUploader.uploadAttachments(attachments)

                val viewState = createConversation(MessageAction.Input(formValues))

                // The draft and temporary attachments are cleared only on Created. Every other state
                // keeps them.
                if (viewState is ConversationStates.Created) {
                    datastore.clearSavedContactFormDraft()
                    attachmentHelper.deleteTemporaryAttachments()
                }

                viewState
            } catch (e: Throwable) {
                // CancellationException is rethrown so coroutine cancellation is not turned into a
                // state; every other Throwable, Errors included, becomes MessageViewState.Error.
                when (e) {
                    is CancellationException -> throw e
                    is AttachmentUploadException -> {
                        MessageViewState.AttachmentUploadFailed(
                            attachmentName = e.attachment.name
                        )
                    }
                    else -> MessageViewState.Error(e)
                }
            }
        } else {
            MessageViewState.ValidationFailed(formValidationResult.missingFields)
        }
    }

    /**
     * Pairs the overall result with the details that are passed to ValidationFailed.
     */
    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFields
    )
}
