package com.melvinia.beacon.chat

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
import com.melvinia.beacon.internal.domain.usecase.chat.RemoveChatDataUseCase
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import pusherserver.PusherServer

/**
 * The chat screen: a message typed and sent reaches the help desk, the agent who joins shows in
 * the header, the agent's typing shows as dots, and the agent's replies show in the screen's list,
 * the first in the agent's initial bubble and the one after it in a middle bubble.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox apart from ChatJobsTest's (pusherserver is instrumented here only): the SDK's Koin
// application keeps the servers it started with.
@Config(instrumentedPackages = ["com.bravirio.stubs.beacon", "beaconserver", "pusherserver"])
class ChatScreenTest {

    private val http = OkHttpClient()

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

    @Test
    fun aMessageSentFromTheChatScreenReachesTheHelpDeskAndTheAgentsReplyShows() {
        // The display's frames come as the clock passes: the agent's typing dots start themselves
        // again each time they end, which Robolectric's instant frames would run forever.
        ShadowChoreographer.setPaused(true)
        val server = BeaconServer.start()
        val pusher = PusherServer("chat-key", "chat-secret").startAndWait()
        ChatEndpoints.install(server.httpServer(), pusher)
        System.setProperty("beacon.api.url", server.url())
        System.setProperty("beacon.pusher.key", pusher.key)
        System.setProperty("beacon.pusher.host", "127.0.0.1")
        System.setProperty("beacon.pusher.port", pusher.port.toString())
        System.setProperty("beacon.pusher.tls", "false")
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        val koin = KoinApplicationHolder.koin!!.koin
        runBlocking {
            koin.get<RemoveChatDataUseCase>()()
            koin.get<BeaconDatastore>().apply {
                setBeaconId("YOUR_BEACON_ID_DEFAULT")
                saveConfig(koin.get<BeaconApi>().getBeaconConfig())
                setName("Ada Kunde")
                setEmail("ada@example.de")
            }
        }
        val chat = koin.get<ChatCache>()

        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.hs_beacon_chat_input).setText("Mein Guthaben fehlt")
        activity.findViewById<Button>(R.id.hs_beacon_chat_send).performClick()

        val agentChat = { server.url() + "agent/chats/" + chat.pendingId }
        waitFor("the message on the help desk") {
            chat.pendingId != null && http.newCall(Request.Builder().url(agentChat()).build()).execute()
                .use { it.body!!.string() }.contains("Mein Guthaben fehlt")
        }
        waitFor("the chat's channels") {
            koin.get<com.melvinia.beacon.internal.data.realtime.pusher.PusherService>().isPresenceChannelSubscribed()
        }
        post(agentChat() + "/join", """{"id":7,"displayName":"Jonas Agent"}""")
        val agentName = activity.findViewById<TextView>(R.id.assignedAgentName)
        waitFor("the agent in the header") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            agentName.visibility == View.VISIBLE && agentName.text.toString() == "Jonas Agent"
        }
        val list = activity.findViewById<RecyclerView>(R.id.hs_beacon_chat_list)
        post(agentChat() + "/typing", """{"typing":true}""")
        waitFor("the agent's typing dots") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            (0 until list.childCount).any { list.getChildAt(it).findViewById<View>(R.id.chatItemLoadingDots)?.visibility == View.VISIBLE }
        }
        post(agentChat() + "/messages", """{"body":"Ich sehe nach."}""")

        waitFor({ "the agent's reply in the list, not in " + texts(list) }) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            texts(list).contains("Ich sehe nach.")
        }
        assertTrue(texts(list).contains("Mein Guthaben fehlt"))

        // A second message of the agent's follows in the middle bubble, under the first one's
        // initial bubble.
        post(agentChat() + "/messages", """{"body":"Einen Moment bitte."}""")
        waitFor({ "the agent's second message in the list, not in " + texts(list) }) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            texts(list).contains("Einen Moment bitte.")
        }
        val bubble = { text: String ->
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
            shadowOf(row.findViewById<View>(R.id.chatItemBubble).background).createdFromResId
        }
        assertEquals(R.drawable.hs_beacon_agent_chat_initial_bubble_bg, bubble("Ich sehe nach."))
        assertEquals(R.drawable.hs_beacon_agent_chat_middle_bubble_bg, bubble("Einen Moment bitte."))
    }
}
