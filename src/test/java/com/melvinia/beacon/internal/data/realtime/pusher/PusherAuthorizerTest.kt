/*
 * Subscribes a Pusher client to a private chat channel that PusherAuthorizer authorizes, then
 * checks that an agent's message arrives on it as a MESSAGE_ADDED event. The authorizer calls the
 * chat HTTP endpoints on a local server, and the local Pusher socket server is handed to those
 * endpoints. The order matters: get an anonymous token, create chat-7 through ChatApiClient,
 * connect and subscribe, wait for the subscription, and only then have an agent join and post over
 * HTTP. The event's data must be exactly the JSON id of the posted message, and the authorizer
 * must report no failed auth.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import beaconserver.ChatEndpoints
import com.melvinia.beacon.chat.local.ChatPrefsStore
import com.melvinia.beacon.chat.realtime.usecase.PusherAuthUseCase
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.network.config.MoshiJsonConverter
import com.sun.net.httpserver.HttpServer
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pusherserver.PusherServer
import retrofit2.Retrofit
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PusherAuthorizerTest {

    /**
     * startAndWait returns the started server. The same instance is handed to ChatEndpoints, so
     * the HTTP endpoints and the socket server work with one key and secret.
     */
    private val pusherServer = PusherServer("app-key", "app-secret").startAndWait()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        ChatEndpoints.install(it, pusherServer)
        it.start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val http = OkHttpClient()
    /**
     * The client is nullable so tearDown can skip disconnecting when the test failed before it was
     * created.
     */
    private var pusher: Pusher? = null

    @After
    fun tearDown() {
        // The client is disconnected before either server stops.
        pusher?.disconnect()
        server.stop(0)
        pusherServer.stop()
    }

    /**
     * Always a POST with a JSON body; returns the response text and closes the response.
     */
    private fun post(path: String, json: String): String =
        http.newCall(Request.Builder().url(url + path).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }

    @Test
    fun privateChannelAuthorisedByTheHelpDeskReceivesTheAgentsMessage() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = ChatPrefsStore(context)
        // The first "token" string value is taken from the anonymous token reply by regex, and !!
        // fails the test if it is missing.
        store.removeTemporaryId(Regex("\"token\":\"([^\"]+)\"").find(post("chat/token/anonymous", "{}"))!!.groupValues[1])
        store.removeEvent("chat-7")
        val service = Retrofit.Builder().baseUrl(url).client(http)
            .addConverterFactory(MoshiJsonConverter.getConverterFactory()).build().create(ChatApiService::class.java)
        val api = ChatApiClient(service, store, context.contentResolver)
        // The created chat supplies pusherPrivate, the channel name used for the subscription
        // below.
        val chat = api.sendChat("chat-7", "", emptyList(), null)
        // The authorizer goes through PusherAuthUseCase and the same ChatApiClient, so channel
        // auth uses the token stored above.
        val authorizer = PusherAuthorizer(PusherAuthUseCase(api, MoshiJsonConverter))
        // setUseTLS(false) makes the client connect with plain ws to the local server's host and
        // port.
        pusher = Pusher(
            pusherServer.key,
            PusherOptions().setHost("127.0.0.1").setWsPort(pusherServer.port).setUseTLS(false)
                .setChannelAuthorizer(authorizer)
        )
        val subscribed = CountDownLatch(1)
        val events = LinkedBlockingQueue<PusherEvent>()
        pusher!!.connect()
        // Only MESSAGE_ADDED is bound. Auth failures are ignored in the listener, and
        // hasFailedAuth is checked at the end instead.
        pusher!!.subscribePrivate(chat.pusherPrivate, object : PrivateChannelEventListener {
            override fun onSubscriptionSucceeded(channelName: String) = subscribed.countDown()
            override fun onAuthenticationFailure(message: String, e: Exception) = Unit
            override fun onEvent(event: PusherEvent) {
                events.add(event)
            }
        }, EventType.MESSAGE_ADDED.toString())
        // The test waits for the subscription before the agent posts, so the message is not
        // published before the client listens. After ten seconds await returns false and the
        // assert fails.
        assertTrue(subscribed.await(10, TimeUnit.SECONDS))

        post("agent/chats/chat-7/join", "{\"id\":7,\"displayName\":\"Bo\"}")
        val message = post("agent/chats/chat-7/messages", "{\"body\":\"hi there\"}")

        // poll returns null on timeout, which assertNotNull turns into a failure.
        val event = events.poll(10, TimeUnit.SECONDS)
        assertNotNull(event)
        // The message id comes from the post reply; the event data must be exactly a JSON object
        // holding that id and nothing else.
        val id = Regex("\"id\":\"([^\"]+)\"").find(message)!!.groupValues[1]
        assertEquals("{\"id\":\"$id\"}", event!!.data)
        assertFalse(authorizer.hasFailedAuth())
    }
}
