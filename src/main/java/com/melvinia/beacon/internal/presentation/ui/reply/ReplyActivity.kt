/*
 * Writes a reply to the conversation whose id arrives in the intent, using a ReducerViewModel that
 * Koin supplies under REPLY_VIEW_MODEL. Init starts the flow. The first Form state restores the
 * draft text and wires its listener, and later Form states only rebuild the attachment list. Send
 * takes the current text and the attachments from the last Form state. Attach first asks the
 * reducer, which answers with a limit event. ReplySuccess returns RESULT_OK and closes the screen.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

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
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.core.ui.livedata.ComposeReplyAction
import com.melvinia.beacon.internal.presentation.inject.modules.REPLY_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.qualifier.named

/**
 * A reply to one conversation: its text is kept as the conversation's draft while it is written,
 * with up to three attachments; a sent reply closes the screen.
 */
class ReplyActivity : AppCompatActivity(), BaseContract {

    internal lateinit var viewModel: ReducerViewModel
    /**
     * Empty when the intent carries no conversation id.
     */
    private lateinit var conversationId: String
    /**
     * The last Form state. While it is null, the text has not been restored or wired yet.
     */
    private var form: ReplyResult.Form? = null

    private val text get() = findViewById<EditText>(R.id.hs_beacon_reply_text)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_reply)
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()

        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(REPLY_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        // The picker opens only on AttachmentLimitNotReached; AttachmentLimitReached shows an
        // error.
        findViewById<View>(R.id.hs_beacon_reply_attach).setOnClickListener { viewModel.dispatch(ComposeReplyAction.CheckAttachmentLimit) }
        findViewById<View>(R.id.hs_beacon_reply_send).setOnClickListener {
            show(R.id.hs_beacon_reply_error, false)
            // The values of the last Form's attachment map. The list is empty before any Form has
            // arrived.
            val attachments = form?.fields?.values?.toList().orEmpty()
            viewModel.dispatch(ComposeReplyAction.Send(conversationId, text.text.toString(), attachments))
        }

        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        viewModel.events.observe(this, EventObserver { handle(it) })
        // Dispatched after the observers are attached, so the states it causes are rendered.
        viewModel.dispatch(ComposeReplyAction.Init(conversationId))
    }

    private fun render(state: ViewState) {
        // The spinner shows only while Submitting and is hidden in every other state.
        show(R.id.hs_beacon_reply_progress, state == ReplyResult.Submitting)
        when (state) {
            is ReplyResult.Form -> {
                if (form == null) {
                    // The draft comes back once; from then on each change is kept as the draft.
                    text.setText(state.originalDraft)
                    // Each edit dispatches DraftChanged and then SubjectChanged with the same
                    // text.
                    text.doAfterTextChanged {
                        viewModel.dispatch(ComposeReplyAction.DraftChanged(conversationId, it.toString()))
                        viewModel.dispatch(ComposeReplyAction.SubjectChanged(it.toString()))
                    }
                }
                form = state
                findViewById<LinearLayout>(R.id.hs_beacon_reply_attachments).apply {
                    removeAllViews()
                    state.fields.keys.forEach { fileName ->
                        addView(TextView(context).apply {
                            this.text = fileName
                            setOnClickListener { viewModel.dispatch(ComposeReplyAction.RemoveAttachment(fileName)) }
                        })
                    }
                }
            }
            ReplyResult.ReplySuccess -> {
                // Tells the screen that started this one that the reply went out.
                setResult(Activity.RESULT_OK)
                finish()
            }
            is ReplyResult.ReplyError -> error(getString(R.string.hs_beacon_reply_failed))
        }
    }

    private fun handle(event: ViewEvent) {
        when (event) {
            ComposeReplyEvent.EmptyReply -> error(getString(R.string.hs_beacon_reply_empty))
            ComposeReplyEvent.AttachmentLimitReached -> error(getString(R.string.hs_beacon_attachment_limit))
            ComposeReplyEvent.AttachmentLimitNotReached -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE
            )
            // These share the single error view with the limit and empty-reply messages.
            ViewEvent.AttachmentSizeExceededError -> error(getString(R.string.hs_beacon_attachment_too_big))
            ViewEvent.UnknownAttachmentError -> error(getString(R.string.hs_beacon_attachment_unknown))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && uri != null) {
            viewModel.dispatch(ComposeReplyAction.AddAttachment(uri))
        }
    }

    /**
     * Calls to error inside this class resolve to this member, not to the top-level error
     * function, which throws.
     */
    private fun error(message: String) {
        findViewById<TextView>(R.id.hs_beacon_reply_error).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        /**
         * Compared in onActivityResult to recognise the file picker's result.
         */
        private const val REQUEST_FILE = 1
        fun createIntent(context: Context, conversationId: String): Intent =
            Intent(context, ReplyActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
}
