/*
 * Sends a message event through ChatEventRepository and checks the result in three places: the
 * in-memory Room database, a local HTTP server running the chat endpoints, and the LiveData the
 * repository exposes. The test fetches a token, builds a Retrofit ChatApiService and a
 * ChatApiClient over it, and persists chat-1 before adding the event. It then adds the event as
 * TO_UPLOAD and expects it stored as SENT once the suspending call returns. Last, it polls the
 * observed rows until the main looper has delivered them, and maps the single row back to check
 * that body and author survive the round trip.
 */
package com.melvinia.beacon.chat.local

import android.os.Looper
import androidx.room.Room
import beaconserver.ChatEndpoints
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.network.config.MoshiJsonConverter
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pusherserver.PusherServer
import retrofit2.Retrofit
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ChatEventRepositoryTest {

    /**
     * Port 0 lets the OS pick a free port, and the real one is read back from server.address for
     * the base URL. JUnit builds a new test instance for each test method, so each test gets its
     * own server and database.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        ChatEndpoints.install(it, PusherServer("key", "secret"))
        it.start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val http = OkHttpClient()
    /**
     * An in-memory database starts with empty tables and is dropped when tearDown closes it.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ChatDatabase::class.java).build()

    @After
    fun tearDown() {
        // The database is closed first, then the server is stopped with no grace delay.
        db.close()
        server.stop(0)
    }

    /**
     * With json null the request stays a GET, which is Request.Builder's default; otherwise it is
     * a POST with a JSON body. The use block closes the response after the body is read, and
     * body!! throws if there is no body.
     */
    private fun call(path: String, json: String? = null): String =
        http.newCall(Request.Builder().url(url + path)
            .apply { json?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build())
            .execute().use { it.body!!.string() }

    @Test
    fun aMessageToUploadIsSentAndStoredAsSentWithItsAuthor() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = ChatPrefsStore(context)
        // The regex takes the first "token" string value from the endpoint's JSON reply, and !!
        // fails the test at once if the reply has none. The value is handed to removeTemporaryId
        // as it stands.
        store.removeTemporaryId(Regex("\"token\":\"([^\"]+)\"").find(call("chat/token", "{\"name\":\"Ada\"}"))!!.groupValues[1])
        val service = Retrofit.Builder().baseUrl(url).client(http)
            .addConverterFactory(MoshiJsonConverter.getConverterFactory()).build().create(ChatApiService::class.java)
        val api = ChatApiClient(service, store, context.contentResolver)
        val mapper = ChatEventMapper()
        val users = UserRepository(db.userDao(), mapper)
        // sendChat creates chat-1 on the server, and persistChat stores the returned chat locally
        // before the event repository is built over the same database and user repository.
        ChatRepository(api, store, db.chatEnvelopeDao(), users, mapper).persistChat(api.sendChat("chat-1", "", emptyList(), null))
        val repository = ChatEventRepository(
            api, store, db.chatEventDao(), db.attachmentDao(), db.unfurledMediaDao(), users, mapper
        )
        val customer = UserApi(id = 100L, type = AuthorType.customer, displayName = "Ada")

        // The event goes in as TO_UPLOAD; the assertions that follow expect the upload to have
        // finished by the time addNewEvent returns.
        repository.addNewEvent(
            ChatEventApi(id = "e1", type = ChatEventType.message, body = "hello", author = customer),
            ChatEventStatus.TO_UPLOAD
        )

        assertEquals(ChatEventStatus.SENT, db.chatEventDao().getEventWithAuthor("e1").event.status)
        assertEquals(1, repository.countSentOrReceivedMessages())
        // The agent endpoint's JSON for chat-1 must contain the message body, which shows that the
        // upload reached the server and did not only change the local status.
        assertTrue(call("agent/chats/chat-1").contains("\"body\":\"hello\""))
        var observed: List<ChatEventDao.EventFull>? = null
        // observeForever needs no lifecycle owner, so the observer stays registered for the rest
        // of the test.
        repository.observeChatEvents().observeForever { observed = it }
        val deadline = System.currentTimeMillis() + 5000
        // Room hands LiveData values to the main looper, and these only run when Robolectric's
        // main looper is idled. The loop idles and sleeps in 10 ms steps for up to five seconds;
        // after a timeout, observed stays null or empty and the next line fails.
        while (observed.isNullOrEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // single() needs exactly one event row, and mapping it back through the same mapper must
        // give the original body and an author equal to the customer UserApi.
        val read = mapper.toChatEventApi(observed!!.single())
        assertEquals("hello", read.body)
        assertEquals(customer, read.author)
    }
}
