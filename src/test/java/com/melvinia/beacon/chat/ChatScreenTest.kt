package com.melvinia.beacon.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import beaconserver.ChatEndpoints
import com.bravirio.stubs.beacon.BeaconServer
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.presentation.chat.ChatStateManager
import com.melvinia.beacon.ui.R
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import pusherserver.PusherServer
import java.io.File
import java.time.Duration

/**
 * The chat screen: a message typed and sent reaches the help desk, the agent who joins shows in
 * the header, the agent's typing shows as dots, and the agent's replies show in the screen's list,
 * the first in the agent's initial bubble and the one after it in a middle bubble; a file picked
 * with the attach button reaches the help desk; a chat the agent ended is followed by a new one,
 * from its ended screen or from the chat screen opened again.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox apart from ChatJobsTest's (pusherserver is instrumented here only): the SDK's Koin
// application keeps the servers it started with.
@Config(instrumentedPackages = ["com.bravirio.stubs.beacon", "beaconserver", "pusherserver"])
class ChatScreenTest {

    companion object {
        private val server: BeaconServer by lazy {
            BeaconServer.start().also {
                val pusher = PusherServer("chat-key", "chat-secret").startAndWait()
                ChatEndpoints.install(it.httpServer(), pusher)
                System.setProperty("beacon.api.url", it.url())
                System.setProperty("beacon.pusher.key", pusher.key)
                System.setProperty("beacon.pusher.host", "127.0.0.1")
                System.setProperty("beacon.pusher.port", pusher.port.toString())
                System.setProperty("beacon.pusher.tls", "false")
            }
        }
    }

    private val http = OkHttpClient()
    private lateinit var koin: Koin
    private lateinit var chat: ChatCache
    private lateinit var screen: ActivityController<ChatActivity>

    @Before
    fun startSdk() = runBlocking {
        // The display's frames come as the clock passes: the agent's typing dots start themselves
        // again each time they end, which Robolectric's instant frames would run forever.
        ShadowChoreographer.setPaused(true)
        server
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        koin = KoinApplicationHolder.koin!!.koin
        koin.get<RemoveChatDataUseCase>()()
        koin.get<ChatStateManager>().resetToInitial()
        // The SDK's state manager outlives the test before, still holding its chat's agent: the
        // reset reaches it before the screen starts, which would otherwise take that chat for its own.
        shadowOf(Looper.getMainLooper()).idle()
        koin.get<BeaconDatastore>().apply {
            setBeaconId("YOUR_BEACON_ID_DEFAULT")
            saveConfig(koin.get<BeaconApi>().getBeaconConfig())
            setName("Ada Kunde")
            setEmail("ada@example.de")
        }
        chat = koin.get()
    }

    private fun waitFor(what: String, condition: () -> Boolean) = waitFor({ what }, condition)

    private fun waitFor(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for ${what()}")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun post(url: String, json: String) =
        http.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun agentChat() = server.url() + "agent/chats/" + chat.pendingId

    private fun helpDeskChat() = http.newCall(Request.Builder().url(agentChat()).build()).execute().use { it.body!!.string() }

    private fun send(activity: ChatActivity, text: String) {
        activity.findViewById<EditText>(R.id.hs_beacon_chat_input).setText(text)
        activity.findViewById<Button>(R.id.hs_beacon_chat_send).performClick()
    }

    /** The chat screen with a chat its first message started, which the agent has joined. */
    private fun chatWithAgent(): ChatActivity {
        screen = Robolectric.buildActivity(ChatActivity::class.java).setup()
        val activity = screen.get()
        send(activity, "Mein Guthaben fehlt")
        waitFor("the message on the help desk") { chat.pendingId != null && helpDeskChat().contains("Mein Guthaben fehlt") }
        waitFor("the chat's channels") { koin.get<PusherService>().isPresenceChannelSubscribed() }
        post(agentChat() + "/join", """{"id":7,"displayName":"Jonas Agent"}""")
        val agentName = activity.findViewById<TextView>(R.id.assignedAgentName)
        waitFor("the agent in the header") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            agentName.visibility == View.VISIBLE && agentName.text.toString() == "Jonas Agent"
        }
        return activity
    }

    @Test
    fun aMessageSentFromTheChatScreenReachesTheHelpDeskAndTheAgentsReplyShows() {
        val activity = chatWithAgent()
        val list = activity.findViewById<RecyclerView>(R.id.hs_beacon_chat_list)
        post(agentChat() + "/typing", """{"typing":true}""")
        waitFor("the agent's typing dots") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.chatItemLoadingDots)?.visibility == View.VISIBLE }
        }
        post(agentChat() + "/messages", """{"body":"Ich sehe nach."}""")

        waitFor({ "the agent's reply in the list, not in " + texts(list) }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts(list).contains("Ich sehe nach.")
        }
        assertTrue(texts(list).contains("Mein Guthaben fehlt"))

        // A second message of the agent's follows in the middle bubble, under the first one's
        // initial bubble.
        post(agentChat() + "/messages", """{"body":"Einen Moment bitte."}""")
        waitFor({ "the agent's second message in the list, not in " + texts(list) }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts(list).contains("Einen Moment bitte.")
        }
        val bubble = { text: String ->
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
            shadowOf(row.findViewById<View>(R.id.chatItemBubble).background).createdFromResId
        }
        assertEquals(R.drawable.hs_beacon_agent_chat_initial_bubble_bg, bubble("Ich sehe nach."))
        assertEquals(R.drawable.hs_beacon_agent_chat_middle_bubble_bg, bubble("Einen Moment bitte."))
    }

    @Test
    fun aFilePickedWithTheAttachButtonReachesTheHelpDesk() {
        val activity = chatWithAgent()
        activity.findViewById<Button>(R.id.hs_beacon_chat_attach).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val file = File(activity.cacheDir, "beleg.txt").apply { writeText("Beleg 4711") }

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        waitFor("the file on the help desk") { helpDeskChat().contains("\"name\":\"beleg.txt\"") }
    }

    /** The chat screen with a chat the agent joined and then ended, showing its end. */
    private fun chatEndedByAgent(): ChatActivity {
        val activity = chatWithAgent()
        post(agentChat() + "/end", "{}")
        waitFor("the ended screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            activity.findViewById<Button>(R.id.hs_beacon_chat_again).visibility == View.VISIBLE
        }
        return activity
    }

    /** The greeting shows in the list, and the question sent then goes into a chat apart from [ended]. */
    private fun newChatTakesQuestion(activity: ChatActivity, ended: String?) {
        val list = activity.findViewById<RecyclerView>(R.id.hs_beacon_chat_list)
        waitFor("the bot's greeting") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts(list).contains(activity.getString(R.string.hs_beacon_bot_welcome))
        }
        send(activity, "Noch eine Frage")

        waitFor("the question in a new chat on the help desk") {
            chat.pendingId.let { it != null && it != ended } && helpDeskChat().contains("Noch eine Frage")
        }
    }

    @Test
    fun aNewChatFromTheEndedScreenTakesItsQuestionToTheHelpDesk() {
        val activity = chatEndedByAgent()
        val ended = chat.pendingId

        activity.findViewById<Button>(R.id.hs_beacon_chat_again).performClick()
        newChatTakesQuestion(activity, ended)
    }

    @Test
    fun aChatScreenOpenedAgainAfterAnEndTakesItsQuestionToANewChat() {
        chatEndedByAgent()
        screen.pause().stop().destroy()
        val ended = chat.pendingId

        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        newChatTakesQuestion(activity, ended)
        val list = activity.findViewById<RecyclerView>(R.id.hs_beacon_chat_list)
        waitFor({ "the new chat's rows alone, greeted once, not " + texts(list) }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts(list).contains("Noch eine Frage") && !texts(list).contains("Mein Guthaben fehlt") &&
                texts(list).count { it == activity.getString(R.string.hs_beacon_bot_welcome) } == 1
        }
    }
}
