/*
 * Builds the first message-form view state. It fetches agents and custom fields from BeaconApi and
 * picks which form to prefill from the datastore. It turns that form's attachment URIs into
 * attachments and adds the datastore's contact form config and email-required flag. Custom fields
 * with a valid prefilled value are marked hidden, but only when the user is not logged in.
 */
package com.melvinia.beacon.conversation.usecase2

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.attachment.download.AttachmentUriMapper
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.contactform.config.ContactFormDefaults
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.toAgentsUi
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewState
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM

internal class LoadMessageFormUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val resolveUrisToAttachmentUseCase: AttachmentUriMapper,
) {

    suspend operator fun invoke(): SendMessageViewState.MessageForm {
        val agents = repository.getAgents()
        val agentsUi = agents.toAgentsUi()

        // A set prefilled form wins over the saved draft (the default one). When neither is set,
        // EMPTY_PREFILLED_FORM is used.
        val prefilledForm = when {
            datastore.preFilledForm != EMPTY_PREFILLED_FORM -> datastore.preFilledForm
            datastore.savedContactFormDraft != EMPTY_PREFILLED_FORM -> datastore.savedContactFormDraft
            else -> EMPTY_PREFILLED_FORM
        }
        // LinkedHashMap keyed by attachment name keeps insertion order; a later attachment with
        // the same name replaces the earlier value but keeps its first position.
        val attachments = LinkedHashMap<String, Attachment>()

        if (prefilledForm.attachments.isNotEmpty()) {
            // Only the first three prefilled attachments below the size limit are kept
            resolveUrisToAttachmentUseCase
                .toAttachmentSources(prefilledForm.attachments)
                .forEachIndexed { index, attachment ->
                    if (index >= 3) return@forEachIndexed

                    // The index check only skips elements, so sources at index 3 and above are
                    // still visited but ignored; of five sources, only indices 0–2 are checked
                    // here, and one of them at or over 10,000,000 bytes is dropped without the
                    // fourth taking its place.
                    if (attachment.documentFileCompat.length() < 10000000L) {
                        attachments[attachment.name] = attachment
                    }
                }
        }

        val customFieldValues = prefilledForm.customFieldValues
        // The prefilled values are used here only to decide which fields to hide.
        val customFields = getCustomFields(customFieldValues)

        return SendMessageViewState.MessageForm(
            agents = agentsUi,
            customFields = customFields,
            config = datastore.contactFormConfig,
            attachments = attachments,
            missingFields = ContactFormDefaults.getEmptyFormState(),
            sending = false,
            prefilledForm = prefilledForm,
            isEmailRequired = datastore.isEmailRequired()
        )
    }

    /**
     * A logged-in user gets the repository list unchanged; otherwise every field is copied into a
     * new list and flagged hidden when isValidPrefilledValue holds; the flag is never set back to
     * false here.
     */
    private suspend fun getCustomFields(customFieldValues: Map<Int, String>): List<CustomField> {
        return repository
            .getCustomFields()
            .run {
                if (datastore.isUserLoggedIn) return@run this
                val customFieldsHidden = ArrayList<CustomField>()
                for (field in this) {
                    if (field.isValidPrefilledValue(customFieldValues)) {
                        // This changes the field objects returned by the repository; only the list
                        // holding them is new.
                        field.isHidden = true
                    }
                    customFieldsHidden.add(field)
                }
                customFieldsHidden
            }
    }
}
