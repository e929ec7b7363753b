/*
 * Shows the customer's earlier conversations as a paged list, or an e-mail form when the datastore
 * has no address. Taps, the e-mail submit and scrolling become actions sent to a ReducerViewModel
 * taken from Koin. Every view state it publishes goes through render, which sets the progress,
 * e-mail form, message line and rows, and re-arms or disables the endless-scroll listener. The
 * rows survive configuration changes as the retained non-configuration instance. The first load is
 * sent only on a fresh start.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.PreviousMessagesResult
import com.melvinia.beacon.core.ui.state.ConversationAction
import com.melvinia.beacon.core.ui.state.EmailAction
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.inject.modules.CONVERSATIONS_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * The customer's previous conversations, newest first and a page at a time; without a known
 * e-mail address the screen asks for it first.
 */
class ConversationsActivity : AppCompatActivity(), BaseContract {

    /**
     * hasEmail is checked at start to choose between loading and the e-mail form, and again on
     * every rendered state.
     */
    private val datastore: BeaconDatastore by inject()

    internal lateinit var viewModel: ReducerViewModel
    /**
     * Built with the activity, so it already exists when onCreate puts back retained rows; a row
     * tap opens that conversation.
     */
    private val conversations = ConversationsAdapter { openConversation(it) }
    /**
     * Built in onCreate around the list's layout manager. Only render re-arms it, and only when a
     * result reports more pages.
     */
    private lateinit var paging: EndlessScrollListener

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)

        // ViewModelProvider keeps one view model per activity across configuration changes, so the
        // factory asks Koin (qualifier CONVERSATIONS_VIEW_MODEL) only when none is stored yet.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(CONVERSATIONS_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        val layout = LinearLayoutManager(this)
        paging = object : EndlessScrollListener(layout) {
            // The listener supplies the page number; its outcome reaches render like any other
            // state.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                viewModel.dispatch(ConversationAction.LoadMoreMessages(page))
        }
        // Starts disabled, so scrolling sends no LoadMoreMessages until render sees a result with
        // hasMore.
        paging.disable()
        findViewById<RecyclerView>(R.id.hs_beacon_conversations_list).apply {
            layoutManager = layout
            adapter = conversations
            addOnScrollListener(paging)
        }
        findViewById<View>(R.id.hs_beacon_conversations_email_submit).setOnClickListener {
            // Progress shows at once. Render hides it on the next non-Idle state.
            show(R.id.hs_beacon_conversations_progress, true)
            // Surrounding spaces are cut before dispatch. A rejected address comes back as
            // InvalidEmail, and render marks the field.
            viewModel.dispatch(EmailAction.SetEmailAction(findViewById<EditText>(R.id.hs_beacon_conversations_email).text.toString().trim()))
        }

        @Suppress("UNCHECKED_CAST")
        (lastCustomNonConfigurationInstance as? List<ConversationPreviewApi>)?.let { conversations.items = it }
        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        // Only a fresh start chooses the first screen. After recreation the kept view model and
        // retained rows carry on, and a second LoadPreviousMessages would repeat the first page.
        if (savedInstanceState == null) {
            if (datastore.hasEmail()) {
                show(R.id.hs_beacon_conversations_progress, true)
                viewModel.dispatch(ConversationAction.LoadPreviousMessages)
            } else {
                show(R.id.hs_beacon_conversations_email_group, true)
            }
        }
    }

    private fun render(state: ViewState) {
        // Idle leaves every view as it is, so the progress shown in onCreate stays up.
        if (state == ViewState.Idle) return
        show(R.id.hs_beacon_conversations_progress, false)
        // Follows the datastore on every state, so the form disappears as soon as an address is
        // stored.
        show(R.id.hs_beacon_conversations_email_group, !datastore.hasEmail())
        // The field error is set only for InvalidEmail and cleared for every other state, so a
        // later result removes a stale error.
        findViewById<EditText>(R.id.hs_beacon_conversations_email).error =
            if (state == PreviousMessagesResult.InvalidEmail) getString(R.string.hs_beacon_form_email_invalid) else null
        // Empty and Disabled each have their own text, and any ErrorState shows the generic one.
        // Any other state gives null, which hides the line.
        val message = when (state) {
            PreviousMessagesResult.Empty -> getString(R.string.hs_beacon_conversations_empty)
            PreviousMessagesResult.Disabled -> getString(R.string.hs_beacon_conversations_disabled)
            is ViewState.ErrorState -> getString(R.string.hs_beacon_something_went_wrong)
            else -> null
        }
        findViewById<TextView>(R.id.hs_beacon_conversations_message).apply {
            text = message
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
        when (state) {
            is PreviousMessagesResult.Messages -> {
                conversations.items = state.messages
                // The listener's next load asks for page 2.
                if (state.hasMore) paging.reset() else paging.disable()
            }
            is PreviousMessagesResult.Update -> {
                // Old rows whose id is in the batch are dropped, then the batch is appended, so
                // each id appears once. Example: rows [A, B, C] and update [C, D] give [A, B, C,
                // D].
                conversations.items = conversations.items.filterNot { old -> state.messages.any { it.id == old.id } } + state.messages
                if (state.hasMore) paging.resetLoading() else paging.disable()
            }
        }
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any = conversations.items

    private fun openConversation(conversation: ConversationPreviewApi) =
        startActivity(ConversationActivity.createIntent(this, conversation.id))

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Adapter with a single row type. Each assignment to items redraws every row, and views are
     * looked up at bind time.
     */
    private class ConversationsAdapter(
        private val click: (ConversationPreviewApi) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<ConversationPreviewApi> = emptyList()
            set(value) {
                field = value
                // Lists are replaced whole and not compared, so the entire list is refreshed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_conversation, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val conversation = items[position]
            holder.itemView.findViewById<TextView>(R.id.hs_beacon_conversation_subject).text =
                conversation.subject?.takeIf { it.isNotBlank() } ?: conversation.updatedAt.orEmpty().formatForConversationTitle()
            holder.itemView.findViewById<TextView>(R.id.hs_beacon_conversation_preview).text = conversation.preview.orEmpty()
            // Set on every bind, so a recycled row opens the conversation it now shows.
            holder.itemView.setOnClickListener { click(conversation) }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        /**
         * Carries no extras, so the screen decides by itself between loading and asking for an
         * e-mail.
         */
        fun createIntent(context: Context): Intent = Intent(context, ConversationsActivity::class.java)
    }
}
