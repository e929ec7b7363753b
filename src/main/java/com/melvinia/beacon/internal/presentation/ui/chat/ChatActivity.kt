package com.melvinia.beacon.internal.presentation.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.core.livedata.EventObserver
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.internal.presentation.mvi.base.ViewRenderer
import com.melvinia.beacon.internal.presentation.mvi.base.ViewStateHolder
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderViewStateUpdate
import com.melvinia.beacon.internal.presentation.ui.chat.item.ChatEventAdapter
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * The live chat: its header (team or assigned agent, back, and exit to end the chat), its rows,
 * the message input, attach and send, and after an end a new chat (or a retry after an error).
 * The ChatReducer behind the ViewStateHolder does the work; this screen renders its states and
 * effects.
 */
class ChatActivity : AppCompatActivity(), BaseContract {

    private val stringResolver: StringResolver by inject()
    private val foregroundStatusMonitor: ChatActivityForegroundStatusMonitor by inject()

    internal lateinit var viewStateHolder: ViewStateHolder<Action, State, ChatEffect>
    private lateinit var adapter: ChatEventAdapter
    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var header: ChatHeaderView
    /** The bot's greeting was asked for this chat (a new chat from the ended screen asks again). */
    private var greeting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.hs_beacon_Theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)

        @Suppress("UNCHECKED_CAST")
        viewStateHolder = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<ViewStateHolder<Action, State, ChatEffect>>() as T
        }).get(ViewStateHolder::class.java) as ViewStateHolder<Action, State, ChatEffect>
        lifecycle.addObserver(foregroundStatusMonitor)

        adapter = ChatEventAdapter(
            messageFailToDeliverCallback = { viewStateHolder.dispatchAction(Action.RetrySend) },
            onOpenAttachment = { viewStateHolder.dispatchAction(Action.DownloadAttachment(it)) },
            attachmentUploadFailsListener = { viewStateHolder.dispatchAction(Action.SendAttachmentEvent(it)) },
            onImageTap = { path, _ -> viewStateHolder.dispatchAction(Action.OpenAttachment(path)) }
        )
        list = findViewById<RecyclerView>(R.id.hs_beacon_chat_list).also {
            it.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
            it.adapter = adapter
        }
        input = findViewById(R.id.hs_beacon_chat_input)
        findViewById<Button>(R.id.hs_beacon_chat_send).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                viewStateHolder.dispatchAction(Action.StartChat(text))
                input.text.clear()
            }
        }

        findViewById<Button>(R.id.hs_beacon_chat_attach).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE
            )
        }

        header = ChatHeaderView(findViewById(R.id.hs_beacon_chat_header)).apply {
            onBackClick = { finish() }
            onExitClick = { viewStateHolder.dispatchAction(Action.EndChatRequest(sendTranscript = false)) }
        }
        ViewRenderer.ViewBinder.bindStates(header, this)

        viewStateHolder.bindLifecycle(this)
        viewStateHolder.viewStates.observe(this, Observer { render(it) })
        viewStateHolder.viewEvents.observe(this, EventObserver { reactTo(it) })
    }

    private fun render(state: State) {
        adapter.submitList(state.events) {
            if (adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
        }
        // A chat not started and without rows opens with the bot's greeting as its first row, asked
        // for once: an ended chat's rows that the list shows before they are cleared ask for no second.
        if (state.events.isEmpty() && state.status == ChatStatus.AGENTS_LOADED && !greeting) {
            greeting = true
            viewStateHolder.dispatchAction(Action.ShowHelp)
        }
        val ended = findViewById<TextView>(R.id.hs_beacon_chat_ended)
        val again = findViewById<Button>(R.id.hs_beacon_chat_again)
        if (state.isEnded()) {
            // An end by an error offers to load the chat again, any other end a new chat.
            val error = state.endState is State.EndState.Error
            ended.text = if (error) stringResolver.getErrorMessage() else stringResolver.chatEndedTitle()
            ended.showView()
            again.text = if (error) stringResolver.tryAgain() else stringResolver.startChat()
            again.setOnClickListener {
                greeting = false
                viewStateHolder.dispatchAction(if (error) Action.ReloadChat else Action.ResetChat)
            }
            again.showView()
        } else {
            ended.hide()
            again.hide()
        }
        input.isEnabled = !state.isEnded()
        findViewById<Button>(R.id.hs_beacon_chat_send).isEnabled = !state.isEnded()
        // Files go into a chat an agent has joined, while the config allows them and up to the limit.
        findViewById<Button>(R.id.hs_beacon_chat_attach).apply {
            if (state.isStarted() && state.attachmentsEnabled && !state.attachmentLimitReached) showView() else hide()
        }
        renderHeader(state)
    }

    /**
     * The header follows the chat: the team until an agent is assigned, the agent while one is,
     * the team again once the agent has left, and the end.
     */
    private fun renderHeader(state: State) {
        val shown = header.store.viewStates.value
        when {
            state.isEnded() -> if (shown?.chatHeaderViewStateUpdate != ChatHeaderViewStateUpdate.ENDED) {
                header.store.dispatchAction(ChatHeaderAction.ConversationEnded)
            }
            state.assignedAgent != null -> header.store.dispatchAction(ChatHeaderAction.AgentAssigned(state.assignedAgent))
            shown?.assignedAgent != null -> header.store.dispatchAction(ChatHeaderAction.AgentLeft(state.agents))
            else -> header.store.dispatchAction(ChatHeaderAction.AgentsLoaded(state.agents))
        }
    }

    private fun reactTo(effect: ChatEffect) {
        when (effect) {
            ChatEffect.FocusOnMessageInput -> input.requestFocus()
            ChatEffect.ShowEndedDialog -> AlertDialog.Builder(this)
                .setTitle(R.string.hs_beacon_chat_end_question)
                .setPositiveButton(android.R.string.ok) { _, _ -> viewStateHolder.dispatchAction(Action.EndChat) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            ChatEffect.InvalidEmail -> input.error = getString(R.string.hs_beacon_form_email_invalid)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && uri != null) {
            viewStateHolder.dispatchAction(Action.SendAttachment(uri))
        }
    }

    companion object {
        private const val REQUEST_FILE = 1

        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, ChatActivity::class.java)
    }
}
