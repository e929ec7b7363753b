/*
 * Tests the chat rules one at a time: the attachment limit, retry taps on attachment rows, how a
 * chat's end is recorded, the e-mail step, the confirmation before ending a chat, and the header's
 * animations. The first two tests build their objects directly. The rest take the reducers and
 * stores from the SDK's Koin graph, which the @Before method starts with messaging and chat turned
 * on and an emptied chat cache. Effects and header events are one-shot LiveData values, so they
 * are collected with observeForever. Each one is taken once through getContentIfNotHandled.
 */
package com.melvinia.beacon.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.usecase.chat.ChatLimitEvaluator
import com.melvinia.beacon.internal.domain.usecase.chat.ChatLimitEvaluator.LimitState
import com.melvinia.beacon.internal.presentation.ui.chat.Action
import com.melvinia.beacon.internal.presentation.ui.chat.ChatEffect
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.chat.ChatStatus
import com.melvinia.beacon.internal.presentation.ui.chat.State
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.item.ChatViewHolder
import com.melvinia.beacon.internal.presentation.ui.chat.item.ChatViewHolderFactory
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAuthorUi
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason
import com.melvinia.beacon.ui.R
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the application, the main Looper and the inflated layouts that the
 * view-holder and LiveData tests need.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    private val customer = ChatAuthorUi("Ada", "A", null, isCustomer = true, showsName = false, isSystem = false)
    /**
     * Differs from the customer only in its flags, so any change in counting comes from the system
     * flag alone.
     */
    private val system = customer.copy(isCustomer = false, isSystem = true)

    /**
     * Ids and file name are derived from n, so attachment(20) gives "a20", "e20" and "f20.png".
     * The status defaults to SENT and the author to the customer.
     */
    private fun attachment(n: Int, status: ChatEventStatus = ChatEventStatus.SENT, author: ChatAuthorUi = customer) =
        AttachmentEvent("a$n", "e$n", author, status, "f$n.png", "", "image/png", 1, null, null)

    @Test
    fun twentySentOrReceivedAttachmentsReachTheLimitWhileFailedAndSystemOnesDoNotCount() {
        val limit = ChatLimitEvaluator()
        // Odd numbers are SENT and even ones RECEIVED, which gives 10 sent and 9 received, so both
        // statuses have to count toward the 19.
        val nineteen = (1..19).map { attachment(it, if (it % 2 == 0) ChatEventStatus.RECEIVED else ChatEventStatus.SENT) }

        assertEquals(LimitState.Under, limit.checkLimit(emptyList()))
        assertEquals(LimitState.Under, limit.checkLimit(nineteen))
        // 19 counted plus one more sent attachment makes 20, which is the first count reported as
        // Reached.
        assertEquals(LimitState.Reached, limit.checkLimit(nineteen + attachment(20)))
        // A failed or system-authored 20th attachment leaves the count at 19.
        assertEquals(LimitState.Under, limit.checkLimit(nineteen + attachment(20, ChatEventStatus.FAILED)))
        assertEquals(LimitState.Under, limit.checkLimit(nineteen + attachment(20, author = system)))
    }

    /** A file or image row that failed and is bound again as sent does not upload it again on a tap. */
    @Test
    fun aFailedAttachmentRowBoundAgainAsSentAfterItsRetryNoLongerRetriesOnATap() {
        // Records every event the row passes to the third callback given to the factory.
        val retried = mutableListOf<AttachmentEvent>()
        val list = FrameLayout(RuntimeEnvironment.getApplication())
        // Both the generic file row and the image row must keep the rule.
        for (layout in listOf(R.layout.hs_beacon_chat_item_customer_attachment_generic,
                R.layout.hs_beacon_chat_item_customer_attachment_image)) {
            // The factory's holder type does not name the item type, so the cast is needed before
            // bind can take an AttachmentEvent.
            @Suppress("UNCHECKED_CAST")
            val row = ChatViewHolderFactory().createViewHolder(list, layout, {}, {}, { retried += it }, { _, _ -> })
                as ChatViewHolder<AttachmentEvent>
            row.bind(attachment(1, ChatEventStatus.FAILED))
            // The same holder is bound again, as a recycled row would be, so any retry state left
            // by the FAILED bind must not survive.
            row.bind(attachment(1, ChatEventStatus.SENT))

            row.itemView.findViewById<View>(R.id.chatItemRootContainer).performClick()
        }

        // No event was recorded for either layout.
        assertEquals(emptyList<AttachmentEvent>(), retried)
    }

    private lateinit var koin: Koin

    @Before
    fun startSdk() {
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        koin = KoinApplicationHolder.koin!!.koin
        koin.get<BeaconDatastore>().saveConfig(
            BeaconConfigApi(messagingEnabled = true, messaging = MessagingConfigApi(chatEnabled = true))
        )
        // Clearing the cache keeps a pending chat id from an earlier test out of the check on
        // pendingId below.
        koin.get<ChatCache>().clear()
    }

    /** A reducer whose chat has loaded (its agents shown). */
    private fun loadedReducer() = koin.get<ChatReducer>().apply { postState(State(status = ChatStatus.AGENTS_LOADED)) }

    @Test
    fun theEndOfAChatShowsWhyItEndedOnlyOnceTheChatHasLoadedAndNotTwice() {
        // This reducer never had a loaded state posted, so the end event must leave it exactly as
        // initial.
        val notLoaded = koin.get<ChatReducer>()
        notLoaded.handleEndedEvent(EndReason.AGENT_END_CHAT)
        assertEquals(State.initial(), notLoaded.currentState)

        fun endStateFor(reason: EndReason) = loadedReducer().apply { handleEndedEvent(reason) }.currentState
        assertEquals(State.EndState.AgentEnded, endStateFor(EndReason.AGENT_END_CHAT).endState)
        // Both stale reasons end as Timeout.
        assertEquals(State.EndState.Timeout, endStateFor(EndReason.STALE_UNASSIGNED).endState)
        assertEquals(State.EndState.Timeout, endStateFor(EndReason.STALE_USER_ACTIVITY).endState)
        // Chat on, the config's e-mail transcript off, messaging on.
        val byCustomer = endStateFor(EndReason.USER_END_CHAT)
        assertEquals(ChatStatus.ENDED, byCustomer.status)
        // Download stays allowed while e-mail follows the saved config, which does not turn the
        // transcript on.
        assertEquals(State.EndState.Transcript(allowEmail = false, allowDownload = true), byCustomer.endState)

        val ended = loadedReducer().apply { handleEndedEvent(EndReason.USER_END_CHAT) }
        // A second end reason on an already ended chat must not replace the first end state.
        ended.handleEndedEvent(EndReason.AGENT_END_CHAT)
        assertEquals(byCustomer.endState, ended.currentState.endState)
    }

    @Test
    fun aWrongEmailInTheChatsEmailStepIsRefusedWithAMessageAndStartsNoChat() {
        // Starts in the e-mail step, as if the customer still has to give an address.
        val reducer = koin.get<ChatReducer>().apply { postState(State(status = ChatStatus.MISSING_EMAIL)) }
        val effects = mutableListOf<ChatEffect>()
        reducer.events.observeForever { event -> event.getContentIfNotHandled()?.let { effects += it } }

        // The address has no dot after the @, and the test expects it to be refused.
        reducer.reduce(Action.StartChat("ada@example"), reducer.currentState)

        // The effect may be posted from another thread, so this polls for up to 10 s. Each pass
        // idles the main Looper so posted LiveData values are delivered.
        val end = System.currentTimeMillis() + 10_000
        while (effects.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<ChatEffect>(ChatEffect.InvalidEmail), effects)
        // Neither the address is stored nor a chat id created.
        assertNotEquals("ada@example", koin.get<BeaconDatastore>().email)
        assertTrue(koin.get<ChatCache>().pendingId.isNullOrEmpty())
    }

    @Test
    fun endingAnActiveChatAsksFirstWhileAChatThatIsNotActiveEndsAtOnce() {
        val reducer = loadedReducer()
        val effects = mutableListOf<ChatEffect>()
        reducer.events.observeForever { event -> event.getContentIfNotHandled()?.let { effects += it } }

        // With the state manager awaiting an agent, the chat counts as active, so the request only
        // asks for confirmation and the status stays loaded.
        koin.get<ChatStateManager>().awaitAgent()
        reducer.reduce(Action.EndChatRequest(sendTranscript = true), reducer.currentState)
        assertEquals(listOf<ChatEffect>(ChatEffect.ShowEndedDialog), effects)
        assertEquals(ChatStatus.AGENTS_LOADED, reducer.currentState.status)

        // Once idle, the same request ends the chat at once and keeps the transcript choice.
        koin.get<ChatStateManager>().setIdle()
        reducer.reduce(Action.EndChatRequest(sendTranscript = true), reducer.currentState)
        assertEquals(ChatStatus.ENDED, reducer.currentState.status)
        assertEquals(State.EndState.UserRequested(sendTranscript = true), reducer.currentState.endState)
    }

    @Test
    fun theHeaderAnimatesOnlyWhenItsAgentsChangeAndExpandsForAgentsWithPhotos() {
        val header = ChatHeaderReducer(koin.get())
        val events = mutableListOf<ChatHeaderEvent>()
        header.events.observeForever { event -> event.getContentIfNotHandled()?.let { events += it } }
        // This agent has a photo, which is what makes the header expand.
        val team = listOf(BeaconAgent("1", "Mara Lindqvist", photo = "http://127.0.0.1/mara.png"))
        val agent = AssignedAgent(7, AuthorType.agent, "Mara Lindqvist", "ML", null)
        // Each dispatch reads the header's current state, so the actions build on one another.
        fun dispatch(action: ChatHeaderAction) = header.reduce(action, header.currentState())

        // AgentLeft before any agent is shown is expected to emit nothing.
        dispatch(ChatHeaderAction.AgentLeft(team))
        dispatch(ChatHeaderAction.AgentsLoaded(team))
        dispatch(ChatHeaderAction.AgentsLoaded(team))
        dispatch(ChatHeaderAction.AgentAssigned(agent))
        dispatch(ChatHeaderAction.AgentAssigned(agent))
        // A different team without photos leaves after the assignment, emitting
        // AnimateAgentLeft(false).
        dispatch(ChatHeaderAction.AgentLeft(listOf(BeaconAgent("2", "Tomas Adeyemi"))))

        assertEquals(
            listOf(ChatHeaderEvent.AnimateExpand, ChatHeaderEvent.AnimateAgentAssigned, ChatHeaderEvent.AnimateAgentLeft(false)),
            events
        )
        // After the agent left, no agent is assigned in the header state.
        assertEquals(null, header.currentState().assignedAgent)
    }
}
