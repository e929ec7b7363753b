/*
 * Shows one conversation's threads from a ReducerViewModel and loads more pages as the list
 * scrolls. It also marks unseen threads as read, opens links and downloads attachments to open
 * them in another app. onCreate reads the id, gets the model from Koin and wires a paging listener
 * that stays disabled until a state asks for threads. It then binds, observes and loads the
 * conversation on every creation. render replaces the adapter's items from each ConversationUi
 * state, and handle reacts to one-off events. A reply sent from ReplyActivity comes back as a
 * result that reloads the conversation.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.core.ui.action.ConversationAction
import com.melvinia.beacon.internal.presentation.common.paging.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.views.handleUrlClicks
import com.melvinia.beacon.internal.presentation.inject.modules.CONVERSATION_VIEW_MODEL
import com.melvinia.beacon.internal.presentation.mvi.legacy.ReducerViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyActivity
import com.melvinia.beacon.internal.ui.model.Author
import com.melvinia.beacon.internal.ui.model.ConversationUi
import com.melvinia.beacon.ui.R
import timber.log.Timber
import org.koin.core.qualifier.named

/**
 * One conversation's threads, newest first, with the older ones of a long conversation folded
 * into one row; replies are written on the reply screen.
 */
class ConversationActivity : AppCompatActivity(), BaseContract {

    internal lateinit var viewModel: ReducerViewModel
    /**
     * Read once from the intent. A missing extra leaves an empty id, which is used for every load
     * and reply.
     */
    private lateinit var conversationId: String
    /**
     * Replaced by each state. The adapter's link handlers read it when tapped, so they always use
     * the latest map.
     */
    private var linkedArticleIds: Map<String, String> = emptyMap()
    private val threads = ThreadsAdapter()
    private lateinit var paging: EndlessScrollListener
    /** Threads asked to be marked read, so each is asked once. */
    private val markedRead = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        // The same id is used for the first load, later pages and the reply screen.
        conversationId = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()

        // The factory ignores modelClass and returns the Koin instance qualified by
        // CONVERSATION_VIEW_MODEL, created only when no model is stored for this activity.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ReducerViewModel>(named(CONVERSATION_VIEW_MODEL)) as T
        }).get(ReducerViewModel::class.java)

        val layout = LinearLayoutManager(this)
        // Each time the listener asks for more, it dispatches LoadThreads with the page number the
        // listener passes in.
        paging = object : EndlessScrollListener(layout) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) =
                viewModel.dispatch(ConversationAction.LoadThreads(conversationId, page))
        }
        // No pages are requested until a state with requestThreads calls reset.
        paging.disable()
        findViewById<RecyclerView>(R.id.hs_beacon_conversation_threads).apply {
            layoutManager = layout
            adapter = threads
            addOnScrollListener(paging)
        }
        // Started for a result so that onActivityResult can reload after a reply is sent.
        findViewById<View>(R.id.hs_beacon_conversation_reply).setOnClickListener {
            startActivityForResult(ReplyActivity.createIntent(this, conversationId), REQUEST_REPLY)
        }

        viewModel.bindView(this)
        viewModel.viewState.observe(this) { render(it) }
        viewModel.events.observe(this, EventObserver { handle(it) })
        // Unlike the article screen, this runs after a recreation too, so the conversation is
        // reloaded.
        viewModel.dispatch(ConversationAction.LoadConversation(conversationId))
    }

    private fun render(state: ViewState) {
        // The spinner shows only while the state is Idle, and every other state hides it.
        show(R.id.hs_beacon_conversation_progress, state == ViewState.Idle)
        if (state is ViewState.ErrorState) status(getString(R.string.hs_beacon_something_went_wrong))
        if (state !is ConversationUi) return
        findViewById<TextView>(R.id.hs_beacon_conversation_title).text = state.title
        linkedArticleIds = state.linkedArticleIds
        threads.items = state.items
        // Paging is reset when the state asks for more threads and otherwise disabled, so
        // scrolling at the end does not request pages the state has not asked for.
        if (state.requestThreads) paging.reset() else paging.disable()
        // customerViewed is checked first, so only unviewed threads reach the set. HashSet.add
        // returns false for an id already asked about. For example, thread "t1" still unviewed in
        // three states is dispatched only once.
        state.items.filterIsInstance<ConversationItem.ThreadItem>()
            .filter { !it.thread.customerViewed && markedRead.add(it.thread.id) }
            .forEach { viewModel.dispatch(ConversationAction.MarkThreadAsRead(it.thread.id)) }
    }

    private fun handle(event: ViewEvent) {
        when (event) {
            is ConversationEvent.OpenUrl -> startActivity(ArticleActivity.createIntent(this, event.url))
            is ConversationEvent.DownloadingAttachment -> status(getString(R.string.hs_beacon_conversation_downloading, event.name))
            is ConversationEvent.AttachmentDownloaded -> {
                show(R.id.hs_beacon_conversation_status, false)
                // FileProvider.getUriForFile throws IllegalArgumentException when no provider with
                // this authority covers the file.
                val uri = FileProvider.getUriForFile(this, "$packageName.beacon.files", event.file)
                try {
                    // The read grant lets the viewing app open the content uri. If no app handles
                    // it, the failure is only logged.
                    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e, "No app opens ${event.file.name}")
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A sent reply is a new thread.
        if (requestCode == REQUEST_REPLY && resultCode == Activity.RESULT_OK) {
            // The same load as in onCreate, which brings in the new thread.
            viewModel.dispatch(ConversationAction.LoadConversation(conversationId))
        }
    }

    /**
     * Shows the line and leaves it visible until a download finishes.
     */
    private fun status(text: String) {
        findViewById<TextView>(R.id.hs_beacon_conversation_status).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private inner class ThreadsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Every assignment rebinds all rows through notifyDataSetChanged.
         */
        var items: List<ConversationItem> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_thread, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            val author = view.findViewById<TextView>(R.id.hs_beacon_thread_author)
            val body = view.findViewById<TextView>(R.id.hs_beacon_thread_body)
            val files = view.findViewById<LinearLayout>(R.id.hs_beacon_thread_attachments)
            // Rows are recycled, so any attachment views from an earlier binding are removed
            // before new ones are added.
            files.removeAllViews()
            when (val item = items[position]) {
                is ConversationItem.OlderThreads -> {
                    author.text = ""
                    // A tap unfolds the older threads in place of the row. For example, [T1,
                    // Older(a, b, c), T5] becomes [T1, a, b, c, T5]. This changes only the
                    // adapter's list, so the next state from render folds them again.
                    body.text = getString(R.string.hs_beacon_conversation_older, item.threads.size)
                    // A tap unfolds the older threads in the row's place.
                    view.setOnClickListener { items = items.take(position) + item.threads + items.drop(position + 1) }
                }
                is ConversationItem.ThreadItem -> {
                    val thread = item.thread
                    // Customers are shown by name or by initials, Bot by the
                    // hs_beacon_conversation_you string, and Unknown with an empty label.
                    author.text = when (val by = thread.author) {
                        is Author.Customer -> by.name ?: by.initials
                        Author.Bot -> getString(R.string.hs_beacon_conversation_you)
                        Author.Unknown -> ""
                    }
                    body.text = thread.body.fromHtml()
                    body.handleUrlClicks { url -> viewModel.dispatch(ConversationAction.OpenLink(url, linkedArticleIds)) }
                    // Clears any unfold listener that a recycled OlderThreads row left on this
                    // view.
                    view.setOnClickListener(null)
                    thread.attachments.forEach { attachment ->
                        files.addView(TextView(this@ConversationActivity).apply {
                            text = attachment.filename
                            // Sends the thread id with the attachment. The download reports back
                            // through the DownloadingAttachment and AttachmentDownloaded events.
                            setOnClickListener { viewModel.dispatch(ConversationAction.DownloadAttachment(thread.id, attachment)) }
                        })
                    }
                }
            }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        /** The conversation's id (the extra a reply notification opens the screen with). */
        const val EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"
        /**
         * Compared only against this activity's own results in onActivityResult.
         */
        private const val REQUEST_REPLY = 1
        fun createIntent(context: Context, conversationId: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(EXTRA_MESSAGE, conversationId)
    }
}
