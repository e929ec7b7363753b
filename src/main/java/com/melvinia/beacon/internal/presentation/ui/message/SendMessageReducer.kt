/*
 * Turns user actions on the send-message screen into view states and one-off view events. The
 * current form lives in a single mutable field; every edit replaces it with a copy and then posts
 * it again. The form is loaded once through the load use case, and it must be in place before
 * edits, attachment changes or sends read it. Field edits recompute the missing-field flags and
 * the form's validity. Attachments are read from a URI on the IO context and merged back on the UI
 * context. Submitting passes the message and attachments to the send use case and maps its outcome
 * to a state or an event.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversation.usecase2.LoadMessageFormUseCase
import com.melvinia.beacon.conversation.usecase2.SendMessageUseCase
import com.melvinia.beacon.feature.ui.common.action.SetEmail
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.contactform.config.MissingFields
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent.Dismiss
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.Hidden
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.AddAttachment
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Back
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.ConversationToggle
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.CustomFieldChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.EmailChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.FormRequest
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.FormRetry
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.MessageChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.NameChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.SendClicked
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.SubjectChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Submit
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewEvent.AttachmentAllowed
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewEvent.AttachmentLimitReached
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewEvent.ConversationClosed
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewEvent.ConversationOpened
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewState.MessageForm
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewState.MessageFormLoading
import com.melvinia.beacon.model.PreFilledForm
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The UI and IO contexts default to Main and IO. Each coroutine names one of them when it is
 * launched, because the scope carries no dispatcher of its own.
 */
internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: LoadMessageFormUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Latest form shown to the user. It is set only by a successful load, and every later change
     * stores a copy here before posting it.
     */
    private lateinit var form: MessageForm
    /**
     * Any exception not caught inside a launched coroutine is posted as an ErrorState instead of
     * propagating.
     */
    private val scope = CoroutineScope(CoroutineExceptionHandler { _, throwable ->
        postViewState(ViewState.ErrorState(throwable))
    })

    override fun handleAction(action: ViewAction, previousState: ViewState) {
        when {
            action is Back -> {
                postViewEvent(Dismiss)
            }
            action is AddAttachment -> {
                // Reading the URI runs on the IO context. The form itself is updated after
                // switching back to the UI context.
                scope.launch(ioContext, block = addAttachmentFromUri(action.uri))
            }
            action is SendClicked -> {
                postViewEvent(
                    if (form.attachments.size == 3) {
                        AttachmentLimitReached
                    } else AttachmentAllowed
                )
            }
            action is SendMessageAction.RemoveAttachment -> {
                // Attachments are keyed by name. Removing a name that is not present leaves the
                // map unchanged, but the form is still posted again.
                val attachments = form.attachments.toMutableMap()
                attachments.remove(action.name)

                form = form.copy(attachments = attachments)
                postViewState(form)
            }
            action is FormRequest || action is FormRetry -> {
                // A loaded form is reused, so a later request or retry reposts it without calling
                // the use case again.
                if (::form.isInitialized) {
                    postViewState(form)
                } else {
                    postViewState(MessageFormLoading)
                    scope.launch(uiContext, block = loadMessageFormCoroutine)
                }
            }
            action is Submit -> {
                scope.launch(uiContext, block = sendMessageCoroutine(action))
            }
            action is NameChanged -> {
                // A blank name, including one made only of spaces, counts as missing only while
                // the config shows the name field.
                val isMissing = form.config.showName && action.name.isBlank()
                val missingFields = form.missingFields.copy(nameMissing = isMissing)

                updateFormState(missingFields)
            }
            action is SubjectChanged -> {
                val isMissing = form.config.showSubject && action.subject.isBlank()
                val missingFields = form.missingFields.copy(subjectMissing = isMissing)

                updateFormState(missingFields)
            }
            action is MessageChanged -> {
                // The message counts as missing whenever it is blank, whatever the config says.
                val isMissing = action.message.isBlank()
                val missingFields = form.missingFields.copy(messageMissing = isMissing)

                updateFormState(missingFields)
            }
            action is EmailChanged -> {
                // A logged-in user is never flagged for the email, whatever text is entered.
                // Otherwise the flag follows Helpers.isValidEmail.
                val isValid = datastore.isUserLoggedIn || com.bravirio.de.utils.Helpers.isValidEmail(action.email)
                val missingFields = form.missingFields.copy(emailMissing = !isValid)

                updateFormState(missingFields)
            }
            action is CustomFieldChanged -> {
                var missingFields =
                    when {
                        // Because && binds tighter than ||, this branch runs when the value is
                        // filled in or when the field is optional. The else branch handles a
                        // required field left empty.
                        action.value != emptyCustomFieldValue && action.value.value.isNotEmpty() || !action.field.required -> {
                            // The field is removed from the missing list only if it is there;
                            // otherwise null means no change. For example, with required field 7
                            // in the list, a filled value drops it, and a filled value for field 8
                            // leaves the list alone.
                            val missingField = form.missingFields.missingRequiredCustomFields.find { action.field.id == it.id }
                            if (missingField != null) {
                                val fields = form.missingFields.missingRequiredCustomFields.toMutableList()
                                fields.remove(missingField)

                                form.missingFields.copy(missingRequiredCustomFields = fields)
                            } else null
                        }
                        else -> {
                            // A required field that is left empty is added only once, matched by
                            // id, so repeated empty edits do not duplicate it.
                            if (form.missingFields.missingRequiredCustomFields.find { action.field.id == it.id } == null) {
                                val fields = form.missingFields.missingRequiredCustomFields.toMutableList()
                                fields.add(action.field)

                                form.missingFields.copy(missingRequiredCustomFields = fields)
                            } else null
                        }
                    }

                // The value is written into the form's map in place, not through a copy. It is
                // stored whether or not the missing list changed.
                form.customFieldValues[action.field.id] = action.value.value

                // validity is taken from the missing fields after this change
                val isValid = (missingFields ?: form.missingFields).hasNoMissingFields()
                applyFormState(isValid, missingFields ?: form.missingFields)
            }
            action is SendMessageAction.PreFill -> {
                // Pre-filled data is saved to the datastore only when the screen is not loading
                // the form; while loading, it is dropped.
                if (getViewState() !is MessageFormLoading) {
                    datastore.savePreFilledForm(
                        PreFilledForm(
                            message = action.form.message,
                            name = action.form.name,
                            email = action.form.email,
                            subject = action.form.subject,
                            customFieldValues = action.form.customFieldValues,
                            attachments = action.form.attachments
                        )
                    )
                }
            }
            action is ConversationToggle -> {
                postViewEvent(
                    if (datastore.isConversationActive()) {
                        ConversationOpened
                    } else {
                        ConversationClosed
                    }
                )
            }
            action is SetEmail -> {
                // The email is saved only when Helpers.isValidEmail accepts it. Otherwise the
                // action has no effect.
                if (com.bravirio.de.utils.Helpers.isValidEmail(action.value)) {
                    datastore.setEmail(action.value)
                }
            }
            else -> {
                // Any action not matched above hides the screen.
                postViewState(Hidden)
            }
        }
    }

    /**
     * Runs on the UI context and switches to the IO context only for the use case. A thrown
     * exception becomes FormLoadingError instead of reaching the scope's handler.
     */
    private val loadMessageFormCoroutine: suspend CoroutineScope.() -> Unit = {
        val result = try {
            HSResult.Success(withContext(ioContext) { loadMessageFormUseCase() })
        } catch (e: Exception) {
            HSResult.Error(e)
        }

        when (result) {
            is HSResult.Success -> {
                // The form is stored before it is posted, so actions that arrive next see it. A
                // result that is not a MessageForm hides the screen.
                if (result.data is MessageForm) {
                    setForm(result.data)
                    postViewState(result.data)
                } else {
                    postViewState(Hidden)
                }
            }
            is HSResult.Error -> {
                postViewState(FormLoadingError)
            }
        }
    }

    /**
     * The lambda is launched on the IO context. Nothing is added when mapping gives null, because
     * the matching error event has already been posted.
     */
    private fun addAttachmentFromUri(uri: Uri): suspend CoroutineScope.() -> Unit = {
        val attachment = attachmentHelper.getAttachment(uri)
            .mapAsAttachment()

        if (attachment != null) {
            withContext(uiContext) { addAttachment(attachment) }
        }
    }

    /**
     * Empty and error results post the unknown-attachment event, and oversized ones post the size
     * event; both return null. The two thumbnail kinds convert through fromThumbnail or
     * toInternal.
     */
    private fun Bitmap.mapAsAttachment(): Attachment? {
        return when (this) {
            is EmptyBitmap, is Error -> {
                postViewEvent(ViewEvent.UnknownAttachmentError)
                null
            }
            is SizeExceeded -> {
                postViewEvent(ViewEvent.AttachmentSizeExceededError)
                null
            }
            is BeaconThumbnail -> {
                fromThumbnail()
            }
            is HSThumbnail -> {
                toInternal()
            }
        }
    }

    private fun addAttachment(attachment: Attachment) {
        val attachments = form.attachments.toMutableMap()
        // An attachment with the same name as an existing one replaces it instead of adding a
        // second entry.
        attachments[attachment.name] = attachment

        form = form.copy(attachments = attachments)
        postViewState(form)
    }

    private fun sendMessageCoroutine(action: Submit): suspend CoroutineScope.() -> Unit = {
        val result = withContext(ioContext) {
            sendMessageUseCase(action.message, form.attachments.values.toList())
        }

        when (result) {
            is ConversationStates.Created -> {
                // Success is reported as an event carrying the email from the result; the form
                // state is not changed.
                postViewEvent(ConversationSent(result.email))
            }
            is MessageViewState.ValidationFailed -> {
                // The form shows what is missing.
                applyFormState(false, result.missingFields)
            }
            is MessageViewState.AttachmentUploadFailed -> {
                // A failed upload reports the name of the attachment that failed as the error
                // message.
                postViewEvent(ViewEvent.MessageError(message = result.attachmentName))
            }
            is ViewState.ErrorState -> {
                // The exception's message may be null, and it is passed on as it is.
                postViewEvent(ViewEvent.MessageError(message = result.exception.message))
            }
        }
    }

    /**
     * Validity is derived from the given missing fields alone.
     */
    private fun updateFormState(missingFields: MissingFields) {
        val isValid = missingFields.hasNoMissingFields()
        applyFormState(isValid, missingFields)
    }

    private fun applyFormState(
        isValid: Boolean,
        missingFields: MissingFields
    ) {
        // The missing fields and the validity flag always change together in one copy, so the
        // posted form never pairs old flags with new validity.
        form = form.copy(missingFields = missingFields, isValid = isValid)

        postViewState(form)
    }

    private fun setForm(form: MessageForm) {
        this.form = form
    }
}
