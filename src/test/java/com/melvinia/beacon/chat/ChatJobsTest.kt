/*
 * Robolectric tests of the chat SDK's use cases, taken from its Koin graph and run against a local
 * help desk server with chat and agent endpoints and a local Pusher server. A companion object
 * starts both servers once, lazily, and writes their addresses into system properties before
 * startSdk first starts the Koin application. startSdk then wipes earlier chat data and sets the
 * beacon id, the configuration and the user's details, so a test only has to start a chat. The
 * agent helpers drive the help desk side over HTTP. waitFor polls conditions while running the
 * main looper, because realtime events and syncs arrive asynchronously.
 */
package com.melvinia.beacon.chat

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import beaconserver.ChatEndpoints
import com.bravirio.stubs.beacon.BeaconServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.attachment.download.AttachmentDownloadUseCase
import com.melvinia.beacon.attachment.download.AttachmentDownloadUseCase.AttachmentDownloadResult
import com.melvinia.beacon.a
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.chat.local.ChatEventMapper
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.usecase.chat.CreateChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.HelpBotTypingUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.InitChatUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendAttachmentUseCase
import com.melvinia.beacon.internal.domain.usecase.chat.SendChatMessageUseCase
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.Action
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.presentation.chat.ChatStateManager.ChatState
import com.melvinia.beacon.presentation.chat.ChatStateManager.ChatViewState
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason
import com.melvinia.beacon.presentation.chat.HelpBot
import document.picker.model.data.Document
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pusherserver.PusherServer
import java.io.File

/**
 * The live chat's jobs through the SDK's own Koin graph, against the help desk stand-in (with its
 * chat and agent endpoints) and the Pusher stand-in. A sandbox of its own: the SDK's Koin
 * application keeps the servers it started with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bravirio.stubs.beacon", "beaconserver"])
class ChatJobsTest {

    /**
     * Shared by every test in the class: the servers start on the first access to server and are
     * not started again.
     */
    companion object {
        private const val BEACON = "YOUR_BEACON_ID_DEFAULT"
        /**
         * Assigned inside the lazy start, so it is valid only after server has been touched; tests
         * use it to take the chat endpoints down and bring them back up.
         */
        private lateinit var chatService: ChatEndpoints
        private val server: BeaconServer by lazy {
            BeaconServer.start().also {
                // The Pusher server has to run before the chat endpoints are installed with it.
                val pusher = PusherServer("chat-key", "chat-secret").startAndWait()
                chatService = ChatEndpoints.install(it.httpServer(), pusher)
                System.setProperty("beacon.api.url", it.url())
                System.setProperty("beacon.pusher.key", pusher.key)
                System.setProperty("beacon.pusher.host", "127.0.0.1")
                System.setProperty("beacon.pusher.port", pusher.port.toString())
                // TLS is switched off for the Pusher connection to the loopback address.
                System.setProperty("beacon.pusher.tls", "false")
            }
        }
    }

    private val http = OkHttpClient()
    private lateinit var koin: Koin
    private lateinit var chat: ChatCache

    @Before
    fun startSdk() = runBlocking {
        // Touching server starts both servers and sets the system properties before the Koin
        // application starts.
        server
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        koin = KoinApplicationHolder.koin!!.koin
        // Clears any chat data that an earlier test left in the SDK's storage.
        koin.get<RemoveChatDataUseCase>()()
        koin.get<BeaconDatastore>().apply {
            setBeaconId(BEACON)
            // The configuration is fetched from the help desk server and saved, so later use cases
            // run with it.
            saveConfig(koin.get<BeaconApi>().getBeaconConfig())
            setName("Ada Kunde")
            setEmail("ada@example.de")
        }
        chat = koin.get()
        // The notification tests count notifications, so any left over from an earlier test are
        // cancelled.
        koin.get<NotificationManager>().cancelAll()
    }

    /** The help desk's side of the chat, as an agent works it. */
    private fun agent(path: String, json: String = "{}"): String =
        http.newCall(Request.Builder().url(server.url() + "agent/chats/" + chat.pendingId + path)
            .post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }

    /**
     * Reads the help desk's full record of the chat as raw JSON, which tests check with substring
     * matches.
     */
    private fun helpDeskChat(): String =
        http.newCall(Request.Builder().url(server.url() + "agent/chats/" + chat.pendingId).build())
            .execute().use { it.body!!.string() }

    /**
     * Returns only events in RECEIVED status, the status agent messages are stored with once they
     * arrive.
     */
    private fun events() = runBlocking(Dispatchers.IO) {
        koin.get<ChatDatabase>().chatEventDao().loadChatEventsByStatus(ChatEventStatus.RECEIVED)
    }

    /**
     * Polls every 50 ms for up to 10 seconds and idles the main looper each round, so work posted
     * to the main thread runs. The condition is tried before the first sleep, and a timeout fails
     * the test with the name of what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun startChat() = runBlocking(Dispatchers.IO) {
        // Every test that needs a chat starts it this way, off the main thread.
        koin.get<CreateChatUseCase>()(hasEmail = true)
    }

    @Test
    fun aChatStartedFromTheSdkReachesTheHelpDeskWithTheMessageTypedBeforeIt() = runBlocking(Dispatchers.IO) {
        // Sent before any chat exists, with status TO_UPLOAD, so it has to be uploaded when the
        // chat is created.
        koin.get<SendChatMessageUseCase>()("Mein Guthaben fehlt", ChatEventStatus.TO_UPLOAD)

        startChat()

        // Right after creation the chat is waiting for an agent, and the help desk must already
        // hold the user's display name and the early message.
        assertEquals(ChatState.AWAITING_AGENT, chat.chatEvent)
        val onHelpDesk = helpDeskChat()
        assertTrue(onHelpDesk, onHelpDesk.contains("\"displayName\":\"Ada Kunde\""))
        assertTrue(onHelpDesk, onHelpDesk.contains("\"body\":\"Mein Guthaben fehlt\""))
    }

    @Test
    fun theHelpBotGreetsInPlaceOfItsTypingBubbleAndHandsOver() = runBlocking(Dispatchers.IO) {
        // Shows the bot's typing bubble first, which the welcome message then replaces.
        koin.get<HelpBotTypingUseCase>()(true)
        val bot = koin.get<HelpBot>()
        bot.sendWelcome()
        bot.sendHandoff()

        val dao = koin.get<ChatDatabase>().chatEventDao()
        // The bot's messages stay on the device as LOCAL_ONLY events; sorting by creation time
        // fixes the expected order.
        val local = dao.loadChatEventsByStatus(ChatEventStatus.LOCAL_ONLY)
        assertEquals(
            listOf(
                "Hi there! Tell us what you need and we'll connect you with the team.",
                "Thanks! An agent will be with you shortly."
            ),
            local.sortedBy { it.createdAt }.map { it.body }
        )
        // No typing bubble remains once the bot has spoken.
        assertEquals(0, dao.countWithId("HELP_BOT_IS_TYPING_EVENT_ID"))
    }

    @Test
    fun anAgentsJoinTypingAndReplyArriveInRealtimeThroughPusher() {
        startChat()
        // Realtime sync has to run so the presence channel can subscribe; agentCanWrite waits for
        // that.
        koin.get<ChatEventSynchronizerService>().startSync()
        waitFor("the chat's channels") { agentCanWrite() }

        agent("/typing", """{"typing":true}""")
        waitFor("the agent's typing bubble") {
            // The typing bubble is stored as one event under a fixed id.
            runBlocking(Dispatchers.IO) { koin.get<ChatDatabase>().chatEventDao().countWithId("AGENT_IS_TYPING_EVENT_ID") == 1 }
        }
        agent("/messages", """{"body":"Hallo Ada, ich sehe nach."}""")

        waitFor("the agent's message") { events().any { it.body == "Hallo Ada, ich sehe nach." } }
        // The agent's join moved the chat to STARTED.
        assertEquals(ChatState.STARTED, chat.chatEvent)
    }

    @Test
    fun aChatWithItsAgentIsResumedFromTheDatabaseWhenTheScreenOpensAgain() {
        startChat()
        koin.get<ChatEventSynchronizerService>().startSync()
        waitFor("the chat's channels") { agentCanWrite() }

        // fromCache = true rebuilds the chat from the database; the cast fails if the result is
        // not Started.
        val resumed = runBlocking(Dispatchers.IO) { koin.get<InitChatUseCase>()(fromCache = true) }

        assertEquals("Mara Lindqvist", (resumed as InitChatUseCase.InitChatResult.Started).assignedAgent.displayName)
    }

    /** Joins the agent once the presence channel is subscribed (the join is pushed on it). */
    private fun agentCanWrite(): Boolean {
        if (!koin.get<com.melvinia.beacon.internal.data.realtime.pusher.PusherService>().isPresenceChannelSubscribed()) return false
        agent("/join", """{"id":7,"displayName":"Mara Lindqvist"}""")
        return true.also { waitFor("the agent to join") { chat.chatEvent == ChatState.STARTED } }
    }

    @Test
    fun aMessageAndAnAttachmentAreSentToTheHelpDesk() = runBlocking(Dispatchers.IO) {
        startChat()
        koin.get<SendChatMessageUseCase>()("Hier der Beleg", ChatEventStatus.TO_UPLOAD)
        // A three-byte file in the cache directory, matching the size 3 given to the Document.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "beleg.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        koin.get<SendAttachmentUseCase>()(Uri.fromFile(file), Document("beleg.png", 3, "image/png"))
        // One sync uploads the queued message and the attachment before the help desk is read.
        koin.get<ChatEventSynchronizerService>().sync()

        val onHelpDesk = helpDeskChat()
        assertTrue(onHelpDesk, onHelpDesk.contains("\"body\":\"Hier der Beleg\""))
        assertTrue(onHelpDesk, onHelpDesk.contains("\"name\":\"beleg.png\""))
        // The message and the attachment both end up as SENT events, hence 2.
        assertEquals(2, koin.get<ChatDatabase>().chatEventDao().loadChatEventsByStatus(ChatEventStatus.SENT).size)
    }

    @Test
    fun aMessageTheHelpDeskRefusedIsMarkedFailedAndGoesThroughWhenRetried() {
        startChat()
        // The session id is kept so it can be restored after the refused send.
        val token = chat.sessionId
        // removeTemporaryId is given a value the help desk does not know, so the next message is
        // refused and stored as the single FAILED event.
        chat.removeTemporaryId("a-token-the-help-desk-does-not-know")
        runBlocking(Dispatchers.IO) { koin.get<SendChatMessageUseCase>()("Noch eine Frage", ChatEventStatus.TO_UPLOAD) }
        val dao = koin.get<ChatDatabase>().chatEventDao()
        val failed = runBlocking(Dispatchers.IO) { dao.loadChatEventsByStatus(ChatEventStatus.FAILED) }.single()
        assertEquals("Noch eine Frage", failed.body)
        // Given the saved session id back, later sends can succeed.
        chat.removeTemporaryId(token)

        val reducer = koin.get<ChatReducer>()
        // The reducer must first hold the failed event, loaded with its author, before RetrySend
        // acts on its current state.
        reducer.handleChatEvents(runBlocking(Dispatchers.IO) { listOf(dao.getEventWithAuthor(failed.id)) })
        reducer.reduce(Action.RetrySend, reducer.currentState)

        waitFor("the retried message on the help desk") { helpDeskChat().contains("\"body\":\"Noch eine Frage\"") }
        waitFor("the message marked sent") {
            // The status is read back by the failed event's id until it turns SENT.
            runBlocking(Dispatchers.IO) { dao.getEventWithAuthor(failed.id).event.status } == ChatEventStatus.SENT
        }
    }

    /** One sync that failed while the help desk was down leaves later syncs running. */
    @Test
    fun aSyncThatFailedWhileTheHelpDeskWasDownDoesNotStopTheNextFromFetchingTheAgentsMessage() {
        startChat()
        // The agent joins without waiting for realtime, because this test syncs by hand.
        agentCanWriteWithoutRealtime()
        agent("/messages", """{"body":"Sind Sie noch da?"}""")
        val synchronizer = koin.get<ChatEventSynchronizerService>()
        // With the chat endpoints down, the first queued sync fails.
        chatService.setDown(true)
        synchronizer.addToQueue()
        synchronizer.startSync()
        // Gives the failing sync time to run before the endpoints come back.
        Thread.sleep(1_000) // the help desk's 503 to that sync
        chatService.setDown(false)

        // A second queued sync must still run after that failure and fetch the waiting message.
        synchronizer.addToQueue()
        synchronizer.startSync()

        waitFor("the agent's message") { events().any { it.body == "Sind Sie noch da?" } }
    }

    /** A download the help desk answers with an error is stored as failed, so it can be tried again. */
    @Test
    fun aDownloadTheHelpDeskAnswersWithAnErrorFailsAndCanBeTriedAgain() {
        startChat()
        agentCanWriteWithoutRealtime()
        // Takes the first quoted id in the agent's response as the event id, so the response must
        // list the event's id before any other id string; !! fails the test if there is none.
        val eventId = Regex("\"id\":\"([^\"]+)\"").find(agent("/messages", """{"attachments":["tarif.pdf"]}"""))!!.groupValues[1]
        val dao = koin.get<ChatDatabase>().chatEventDao()
        // One sync stores the agent's event and its attachment on the device.
        runBlocking(Dispatchers.IO) { koin.get<ChatEventSynchronizerService>().sync() }
        // Reloads the stored event on every call, so the check at the end sees the updated status.
        fun stored() = runBlocking(Dispatchers.IO) { dao.getEventWithAuthor(eventId) }
        // Mapping to UI events yields the single AttachmentEvent that the download use case takes.
        val attachment = koin.get<ChatEventMapper>().toChatEventsUi(listOf(stored())).filterIsInstance<AttachmentEvent>().single()

        // The endpoints are down only for the download, so the failure comes from the help desk's
        // answer.
        chatService.setDown(true)
        val result = runBlocking(Dispatchers.IO) { koin.get<AttachmentDownloadUseCase>()(attachment) }
        chatService.setDown(false)

        assertEquals(AttachmentDownloadResult.Failure, result)
        // Besides the Failure result, the stored attachment is marked Failed, the state a retry
        // starts from.
        assertEquals(ChatAttachmentStatus.Failed, stored().attachments.single().status)
    }

    @Test
    fun theAgentEndingTheChatEndsItOnTheDevice() {
        startChat()
        koin.get<ChatEventSynchronizerService>().startSync()
        waitFor("the chat's channels") { agentCanWrite() }

        // The agent ends the chat over HTTP, and the device has to learn of it through the running
        // realtime sync.
        agent("/end")

        val state = koin.get<ChatStateManager>().getState()
        // The state's value is polled until it becomes Finished.
        waitFor("the end of the chat") { state.value is ChatViewState.Finished }
        // The end must carry the agent's reason, and the chat cache must be FINISHED.
        assertEquals(ChatViewState.Finished(EndReason.AGENT_END_CHAT), state.value)
        assertEquals(ChatState.FINISHED, chat.chatEvent)
    }

    @Test
    fun aChatReplyPushShowsANotificationWhoseInlineReplyReachesTheHelpDesk() {
        startChat()
        agentCanWriteWithoutRealtime()
        // The event id from the agent's response goes into the push, so the push refers to a real
        // event.
        val eventId = Regex("\"id\":\"([^\"]+)\"").find(agent("/messages", """{"body":"Noch da?"}"""))!!.groupValues[1]
        val context = koin.get<Context>()

        // handlePush must accept the reply push, with its action, chat, event, title, body and
        // agent name, and return true.
        assertTrue(a.handlePush(context, mapOf(
            "twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to chat.pendingId, "eventId" to eventId,
            "twi_title" to "Mara", "twi_body" to "Noch da?", "agentDisplayName" to "Mara Lindqvist")))

        val notifications = shadowOf(koin.get<NotificationManager>())
        // Exactly one notification is expected, because startSdk cancelled any earlier ones.
        waitFor("the notification") { notifications.size() == 1 }
        val shown = notifications.allNotifications.single()
        val reply = NotificationCompat.getAction(shown, 0)!!
        assertEquals("Reply", reply.title.toString())
        // The event named in the push must also be stored as RECEIVED.
        waitFor("the event from the push") { events().any { it.id == eventId } }

        // The reply action's PendingIntent is unwrapped to its intent, and the typed reply is
        // added to it under the key the receiver reads.
        val answer = shadowOf(reply.actionIntent).savedIntent
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, answer,
            Bundle().apply { putCharSequence("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY", "Ja, bin da") })
        // The receiver is called directly with that intent, as the system would call it for an
        // inline reply.
        ChatNotificationReplyReceiver().onReceive(context, answer)

        waitFor("the inline reply on the help desk") { helpDeskChat().contains("\"body\":\"Ja, bin da\"") }
    }

    @Test
    fun anInactivityPushForTheChatInTheBackgroundIsShown() {
        startChat()
        // For an inactivity push only a notification is expected, with the push body as its text.
        assertTrue(a.handlePush(koin.get(), mapOf(
            "twi_action" to "BEACON_CHAT_INACTIVITY", "chatId" to chat.pendingId, "twi_body" to "Sind Sie noch da?")))

        // single fails if the push showed no notification or more than one.
        val shown = shadowOf(koin.get<NotificationManager>()).allNotifications.single()
        assertEquals("Sind Sie noch da?", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    /**
     * Posts the agent's join without waiting for the presence channel or the STARTED state, for
     * tests that never start realtime sync.
     */
    private fun agentCanWriteWithoutRealtime() {
        agent("/join", """{"id":7,"displayName":"Mara Lindqvist"}""")
    }
}
