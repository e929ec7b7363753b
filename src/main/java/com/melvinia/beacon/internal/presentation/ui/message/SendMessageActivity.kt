/*
 * Loads the contact form through a ReducerViewModel that Koin supplies, draws each ViewState it
 * publishes, turns edits, taps and picked files into SendMessageAction dispatches, and reacts to
 * one-off ViewEvents in handle. The first MessageForm state fills and wires the inputs once. Each
 * later state only refreshes errors, visibility and the attachment list. Submit reads the inputs
 * as they stand when Send is tapped. onStop writes the typed values to the datastore unless a
 * ConversationSent event has set sent.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.a
import com.melvinia.beacon.contactform.config.FormFieldValues
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.inject.modules.MESSAGE_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * The contact form: name, e-mail and subject where the beacon asks for them, the message, custom
 * fields and up to three attachments. Left unsent, what was typed stays as the form's draft.
 */
class SendMessageActivity : AppCompatActivity(), BaseContract {

    /**
     * Resolved lazily through Koin. It supplies the stored name and email and receives the draft.
     */
    private val datastore: BeaconDatastore by inject()

    /**
     * Assigned in onCreate before any listener or observer exists, so no callback sees it unset.
     */
    internal lateinit var viewModel: ReducerViewModel
    /**
     * The latest MessageForm state. While it is null, bind has not run yet, and submit and onStop
     * do nothing.
     */
    private var form: SendMessageViewState.MessageForm? = null
    /**
     * Holds an entry only for the custom fields that are not hidden. Insertion order matches the
     * order the inputs were added on screen.
     */
    private val fieldInputs = LinkedHashMap<CustomField, EditText>()
    /**
     * Once true, it keeps the form hidden on later renders and stops onStop from saving a draft.
     */
    private var sent = false

    /**
     * Each getter calls findViewById on every use; none of these views is cached.
     */
    private val name get() = findViewById<EditText>(R.id.hs_beacon_form_name)
    private val email get() = findViewById<EditText>(R.id.hs_beacon_form_email)
    private val subject get() = findViewById<EditText>(R.id.hs_beacon_form_subject)
    private val message get() = findViewById<EditText>(R.id.hs_beacon_form_message)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the inflated layout picks up the SDK theme.
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)

        // The factory ignores modelClass and always returns the instance qualified by
        // MESSAGE_VIEW_MODEL. ViewModelProvider reuses a stored instance across configuration
        // changes, so the factory only runs when there is none.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(MESSAGE_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        findViewById<View>(R.id.hs_beacon_form_retry).setOnClickListener { viewModel.dispatch(SendMessageAction.FormRetry) }
        // The reducer answers whether a further file may be attached.
        findViewById<View>(R.id.hs_beacon_form_attach).setOnClickListener { viewModel.dispatch(SendMessageAction.SendClicked) }
        // Send does not dispatch straight away; submit first collects the values from the inputs.
        findViewById<View>(R.id.hs_beacon_form_send).setOnClickListener { submit() }

        // The view is bound before the observers are attached and before any dispatch.
        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        viewModel.events.observe(this, EventObserver { handle(it) })
        // The host app's prefill reaches the reducer before the form loads, which puts it first.
        a.preFilledForm?.let { viewModel.dispatch(SendMessageAction.PreFill(it)) }
        a.preFilledForm = null
        // Dispatched on every onCreate, so a recreated screen asks for the form again.
        viewModel.dispatch(SendMessageAction.FormRequest)
    }

    /**
     * Back does not close the screen itself. It closes only when handle receives
     * ViewEvent.Dismiss.
     */
    override fun onBackPressed() = viewModel.dispatch(SendMessageAction.Back)

    override fun onStop() {
        super.onStop()
        // Saves the on-screen text as the draft, provided a form has loaded and nothing was sent.
        if (!sent) form?.let { datastore.savedContactFormDraft = typed(it) }
    }

    private fun render(state: ViewState) {
        // The spinner shows only for Idle and MessageFormLoading. Every other state hides it.
        show(R.id.hs_beacon_form_progress, state == ViewState.Idle || state == SendMessageViewState.MessageFormLoading)
        // This matches any ErrorState, which includes MessageViewState.Error.
        val failed = state == FormLoadingError || state is ViewState.ErrorState
        show(R.id.hs_beacon_form_retry, failed)
        if (failed) showError(getString(R.string.hs_beacon_form_load_failed))
        // Other states hide the content but leave form as it was, so a later submit or onStop
        // still sees the last form.
        if (state !is SendMessageViewState.MessageForm) {
            show(R.id.hs_beacon_form_content, false)
            return
        }
        // bind runs only for the first form. Running it again would call setText on inputs that
        // already have change listeners, which would dispatch a change, produce a new state and
        // call render again.
        if (form == null) bind(state)
        form = state
        show(R.id.hs_beacon_form_content, !sent)
        show(R.id.hs_beacon_form_attach, state.config.allowAttachments)
        // A field that is no longer missing gets its error cleared to null.
        val missing = state.missingFields
        name.error = if (missing.nameMissing) getString(R.string.hs_beacon_form_required) else null
        email.error = if (missing.emailMissing) getString(R.string.hs_beacon_form_email_invalid) else null
        subject.error = if (missing.subjectMissing) getString(R.string.hs_beacon_form_required) else null
        message.error = if (missing.messageMissing) getString(R.string.hs_beacon_form_required) else null
        // Fields are matched by id, not by object equality, against the reducer's list of missing
        // fields.
        fieldInputs.forEach { (field, input) ->
            input.error = if (missing.missingRequiredCustomFields.any { it.id == field.id }) getString(R.string.hs_beacon_form_required) else null
        }
        // Rebuilt from scratch on every render, one row for each attachment name in the state.
        findViewById<LinearLayout>(R.id.hs_beacon_form_attachments).apply {
            removeAllViews()
            state.attachments.keys.forEach { fileName ->
                addView(TextView(context).apply {
                    text = fileName
                    // A tap takes the file off the message.
                    setOnClickListener { viewModel.dispatch(SendMessageAction.RemoveAttachment(fileName)) }
                })
            }
        }
    }

    /** The loaded form's inputs, filled with the prefill (or draft), then reporting each change. */
    private fun bind(form: SendMessageViewState.MessageForm) {
        // Agent names are joined with commas, for example "Ann, Bo".
        findViewById<TextView>(R.id.hs_beacon_form_agents).text = form.agents.items.joinToString(", ") { it.name }
        // The name input shows only when the config asks for it and the datastore holds no name
        // yet.
        show(R.id.hs_beacon_form_name, form.config.showName && datastore.name.isEmpty())
        show(R.id.hs_beacon_form_email, form.isEmailRequired)
        show(R.id.hs_beacon_form_subject, form.config.showSubject)
        val prefill = form.prefilledForm
        name.setText(prefill.name)
        email.setText(prefill.email)
        subject.setText(prefill.subject)
        message.setText(prefill.message)
        val fields = findViewById<LinearLayout>(R.id.hs_beacon_form_custom_fields)
        // Hidden custom fields get no input. submit still sends a value for them.
        form.customFields.filter { !it.isHidden }.forEach { field ->
            val input = EditText(this).apply {
                hint = field.name
                // Looked up by field id. A field with no stored value starts empty.
                setText(form.customFieldValues[field.id].orEmpty())
                doAfterTextChanged { viewModel.dispatch(SendMessageAction.CustomFieldChanged(field, CustomFieldValue(it.toString()))) }
            }
            fieldInputs[field] = input
            fields.addView(input)
        }
        // These listeners are added after setText above, so filling the inputs dispatches no
        // change actions.
        name.doAfterTextChanged { viewModel.dispatch(SendMessageAction.NameChanged(it.toString())) }
        email.doAfterTextChanged { viewModel.dispatch(SendMessageAction.EmailChanged(it.toString())) }
        subject.doAfterTextChanged { viewModel.dispatch(SendMessageAction.SubjectChanged(it.toString())) }
        message.doAfterTextChanged { viewModel.dispatch(SendMessageAction.MessageChanged(it.toString())) }
    }

    private fun submit() {
        val form = form ?: return
        // Clears the previous error before a new attempt.
        show(R.id.hs_beacon_form_error, false)
        // Covers every custom field. An input's text wins; otherwise the stored value is used. A
        // blank result, such as "  ", becomes emptyCustomFieldValue.
        val fields = form.customFields.associateWith { field ->
            val value = fieldInputs[field]?.text?.toString() ?: form.customFieldValues[field.id].orEmpty()
            if (value.isBlank()) emptyCustomFieldValue else CustomFieldValue(value)
        }
        // The arguments are positional: name, subject, message, email, the custom fields, then an
        // empty list.
        val values = FormFieldValues(
            name.text.toString(),
            subject.text.toString(),
            message.text.toString(),
            if (form.isEmailRequired) email.text.toString().trim() else datastore.email,
            fields,
            emptyList()
        )
        viewModel.dispatch(SendMessageAction.Submit(MessageAction.SendMessage(values)))
    }

    /**
     * Text comes from the inputs, including a hidden email input. Custom field values and
     * attachment URIs come from the state.
     */
    private fun typed(form: SendMessageViewState.MessageForm) = PreFilledForm(
        name = name.text.toString(),
        subject = subject.text.toString(),
        message = message.text.toString(),
        email = email.text.toString(),
        customFieldValues = form.customFieldValues.toMap(),
        attachments = form.attachments.values.map { it.originalUri }
    )

    private fun handle(event: ViewEvent) {
        when (event) {
            ViewEvent.Dismiss -> finish()
            // Opens a picker for any openable file type. The result returns in onActivityResult
            // under REQUEST_FILE.
            SendMessageViewEvent.AttachmentAllowed -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE
            )
            // Every error goes to the same error view, so a newer message replaces an older one.
            SendMessageViewEvent.AttachmentLimitReached -> showError(getString(R.string.hs_beacon_attachment_limit))
            ViewEvent.AttachmentSizeExceededError -> showError(getString(R.string.hs_beacon_attachment_too_big))
            ViewEvent.UnknownAttachmentError -> showError(getString(R.string.hs_beacon_attachment_unknown))
            is ViewEvent.MessageError -> showError(
                getString(R.string.hs_beacon_form_send_failed) + (event.message?.let { ": $it" } ?: "")
            )
            is ConversationSent -> {
                // Set before hiding the content, so renders that arrive later keep it hidden too.
                sent = true
                show(R.id.hs_beacon_form_content, false)
                findViewById<TextView>(R.id.hs_beacon_form_sent).apply {
                    // The confirmation text is formatted with the email from the event.
                    text = getString(R.string.hs_beacon_form_sent, event.email)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A file is added only for this screen's request, a successful result and a non-null URI.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && uri != null) {
            viewModel.dispatch(SendMessageAction.AddAttachment(uri))
        }
    }

    private fun showError(text: String) {
        findViewById<TextView>(R.id.hs_beacon_form_error).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    private fun show(id: Int, visible: Boolean) {
        // GONE also gives up the view's space, unlike INVISIBLE.
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The only request code this screen uses.
         */
        private const val REQUEST_FILE = 1
        fun createIntent(context: Context): Intent = Intent(context, SendMessageActivity::class.java)
    }
}
