/*
 * Turns compose-reply actions into view states and one-off view events for replying to a
 * conversation. Init builds a form from the contact-form config and the saved draft for the
 * conversation key. SubjectChanged and the attachment add and remove paths then replace that form
 * with updated copies, recompute hasContent and post it. Send and AddAttachment do their slow work
 * on ioContext inside coroutineScope and handle the outcome on uiContext. CheckAttachmentLimit,
 * RemoveAttachment and a picked attachment read the lateinit form, so Init must run first or they
 * throw UninitializedPropertyAccessException.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.draft.DraftStore
import com.melvinia.beacon.conversation.usecase.SendReplyUseCase
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.core.ui.livedata.ComposeReplyAction
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.message.BeaconThumbnail
import com.melvinia.beacon.internal.presentation.ui.message.HSThumbnail
import com.melvinia.beacon.internal.presentation.ui.message.SizeExceeded
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ComposeReplyReducer(
  private val sendReplyUseCase: SendReplyUseCase,
  private val datastore: BeaconDatastore,
  private val draftsProvider: DraftStore,
  private val attachmentHelper: AttachmentHelper,
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  /**
   * Every launch in this class uses this scope; its context is a ReplyExceptionContext built from
   * the handler key and this reducer.
   */
  private val coroutineScope = CoroutineScope(ReplyExceptionContext(CoroutineExceptionHandler.Key, this))
  /**
   * Changed only through setSubmitting; while it is true, DraftChanged stops saving drafts.
   */
  private var isSubmitting = false

  private lateinit var originalDraft: String
  private val draftSubject = ""
  private lateinit var form: ReplyResult.Form

  override fun handleAction(
    viewAction: ViewAction,
    currentViewState: ViewState
  ) {
    when (viewAction) {
      is ComposeReplyAction.Init -> {
        // A second Init reposts the form already held, with its subject and attachments, instead
        // of reading the draft again.
        if (::form.isInitialized) {
          postViewState(form)
        } else {
          val formFields = datastore.getContactFormConfig()
          val uuid = viewAction.conversationKey
          originalDraft = draftsProvider.getDraft(uuid)
          // isNotEmpty is used here, so a whitespace-only draft still counts as an existing draft.
          val hasOriginalDraft = originalDraft.isNotEmpty()
          form = ReplyResult.Form(
            formFields,
            draftSubject,
            mapOf(),
            hasOriginalDraft,
            originalDraft
          )
          postViewState(form)
        }
      }

      is ComposeReplyAction.Send -> {
        val subject = viewAction.subject
        val attachments = viewAction.attachments
        // A blank subject with no attachments, such as "  " with an empty list, gives false and
        // posts EmptyReply without starting a send.
        val hasContent = hasReplyContent(subject, attachments)

        if (hasContent) {
          val conversationKey = viewAction.conversationKey

          coroutineScope.launch(uiContext) {
            // The use case runs on ioContext, and its result becomes the next view state, posted
            // back on uiContext.
            postViewState(withContext(ioContext) {
              sendReplyUseCase(conversationKey, subject, attachments)
            })
          }
        } else {
          postViewEvent(ComposeReplyEvent.EmptyReply)
        }
      }

      is ComposeReplyAction.DraftChanged -> {
        val conversationKey = viewAction.conversationKey
        val subject = viewAction.subject

        // While submitting, the edited text is not saved, and Submitting is posted instead of a
        // validity event.
        if (isSubmitting) {
          postViewState(ReplyResult.Submitting)
        } else {
          draftsProvider.saveDraft(conversationKey, subject)
          // Validity looks at the subject text alone; attachments cannot make it true.
          val hasSubject = subject.isNotBlank()
          postViewEvent(ComposeReplyEvent.SubjectValidity(hasSubject))
        }
      }

      is ComposeReplyAction.SubjectChanged -> {
        val subject = viewAction.subject
        // Without a prior Init, the new subject is dropped and Idle is posted.
        val viewState = if (::form.isInitialized) {
          form = form.copy(
            subject = subject,
            hasContent = hasReplyContent(subject, form.fields.values.toList()),
            originalDraft = draftSubject
          )

          form
        } else {
          ViewState.Idle
        }

        postViewState(viewState)
      }

      is ComposeReplyAction.CheckAttachmentLimit -> {
        // The limit counts as reached only when the form holds exactly three attachments.
        val event = if (form.fields.size == 3) {
          ComposeReplyEvent.AttachmentLimitReached
        } else {
          ComposeReplyEvent.AttachmentLimitNotReached
        }
        postViewEvent(event)
      }

      is ComposeReplyAction.AddAttachment -> {
        val uri = viewAction.uri
        coroutineScope.launch(uiContext) {
          // Both thumbnail kinds are converted to an Attachment before being added; any outcome
          // other than the three known ones posts UnknownAttachmentError.
          when (val picked = withContext(ioContext) { attachmentHelper.getAttachment(uri) }) {
            is BeaconThumbnail -> addFieldToForm(picked.fromThumbnail())
            is HSThumbnail -> addFieldToForm(picked.toInternal())
            SizeExceeded -> postViewEvent(ViewEvent.AttachmentSizeExceededError)
            else -> postViewEvent(ViewEvent.UnknownAttachmentError)
          }
        }
      }

      is ComposeReplyAction.RemoveAttachment -> {
        val fields = form.fields.toMutableMap()
        // Removing an id that is not present changes nothing, but the form is still reposted.
        fields.remove(viewAction.id)
        this.form = form.copy(
          fields = fields,
          hasContent = hasReplyContent(form.subject, fields.values.toList())
        )

        postViewState(this.form)
      }

      else -> {
        // Any other action hides the view.
        postViewState(ViewState.Hidden)
      }
    }
  }

  private fun addFieldToForm(field: Attachment) {
    val fields = form.fields.toMutableMap()
    // Fields are keyed by name, so a second attachment with the same name replaces the first and
    // the count stays the same.
    fields[field.name] = field
    this.form = form.copy(
      fields = fields,
      hasContent = hasReplyContent(form.subject, fields.values.toList())
    )

    postViewState(this.form)
  }

  /**
   * Since the reply UI supports both attachments and subject, we have to check both
   * to validate hasContent.
   */
  private fun hasReplyContent(subject: String, attachments: List<Attachment>): Boolean {
    return attachments.isNotEmpty() || subject.isNotBlank()
  }

  fun setSubmitting(submitting: Boolean) {
    isSubmitting = submitting
  }
}
