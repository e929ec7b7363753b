/*
 * Feeds push data maps into PushMessageRouter and chat notices into ChatNotifier, then reads what
 * NotificationManager holds through Robolectric's shadow. The tests cover stacked messages, the
 * tap and action intents, mark-as-read, maps that are ignored, and push token registration on the
 * server. The server starts lazily once for the class and publishes its URL before
 * KoinApplicationHolder.start. startSdk selects beacon-push, sets the customer email and cancels
 * every notification, so each test counts only what it posts itself.
 */
package com.melvinia.beacon.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.bravirio.stubs.beacon.BeaconServer
import com.google.gson.JsonParser
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.notification.ChatNotificationManager
import com.melvinia.beacon.chat.notification.PushNotification
import com.melvinia.beacon.chat.notification.push.ConversationPushHandler
import com.melvinia.beacon.chat.notification.push.PushMessageFilter
import com.melvinia.beacon.chat.notification.push.PushMessageRouter
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.notifications.ChatNotifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Push messages as the host app's push service hands them to the SDK (its router, with the data
 * map). A sandbox of its own: the SDK's Koin application keeps the server it started with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bravirio.stubs.beacon"])
class PushNotificationsTest {

    /**
     * The companion holds one lazily started server for every test instance, with beacon-push
     * registered with messaging enabled.
     */
    companion object {
        private val server: BeaconServer by lazy {
            BeaconServer.start().also {
                System.setProperty("beacon.api.url", it.url())
                it.addBeacon("beacon-push", JsonParser.parseString(
                    """{"id":"beacon-push","companyName":"Bravirio Hilfe","messagingEnabled":true}"""
                ).asJsonObject)
            }
        }
    }

    private lateinit var koin: Koin
    private lateinit var notifications: NotificationManager

    @Before
    fun startSdk() {
        // Reading the lazy property starts the server once, before Koin is started.
        server
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        koin = KoinApplicationHolder.koin!!.koin
        koin.get<BeaconDatastore>().apply {
            setBeaconId("beacon-push")
            setEmail("kunde@example.de")
        }
        // koin.get infers NotificationManager from the lateinit property's type.
        notifications = koin.get()
        // Clears notifications left by an earlier test, since size() and allNotifications are
        // counted below.
        notifications.cancelAll()
    }

    /** The chat side is not asked for conversation or foreign pushes. */
    private fun router() = PushMessageRouter(koin.get<ConversationPushHandler>(),
        PushMessageFilter { throw AssertionError("not a chat push: $it") })

    /**
     * Builds a conversation reply push. The tests read the notification back under conversationId
     * as an Int (1234 for "1234"), so that id is used as the notification id.
     */
    private fun conversationReply(conversationId: String, body: String) = mapOf(
        "twi_action" to "BEACON_CONVERSATION_REPLY", "conversationId" to conversationId,
        "twi_title" to "Ihr Guthaben", "twi_body" to body, "agentDisplayName" to "Anna Berg")

    @Test
    fun aConversationReplyPushShowsAStackedNotificationThatOpensTheConversationAndMarkAsReadClearsIt() {
        // Two pushes for the same conversation end up in one MessagingStyle notification with two
        // messages, and the first body's paragraph tags are gone from the shown text.
        assertTrue(router().isChatNotification(conversationReply("1234", "<p>Das Guthaben ist da.</p>")))
        assertTrue(router().isChatNotification(conversationReply("1234", "Noch etwas?")))

        val shown = shadowOf(notifications).getNotification(1234)
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!
        assertEquals(listOf("Das Guthaben ist da.", "Noch etwas?"), style.messages.map { it.text.toString() })
        // savedIntent is the Intent the content PendingIntent was made with: ConversationActivity,
        // with the conversation id in the EXTRA_MESSAGE extra.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity", opens.component!!.className)
        assertEquals("1234", opens.getStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE"))
        val actions = (0 until NotificationCompat.getActionCount(shown)).map { NotificationCompat.getAction(shown, it)!! }
        // The actions come in a fixed order: Reply at index 0 with one remote input, then Mark as
        // read at index 1.
        assertEquals(listOf("Reply", "Mark as read"), actions.map { it.title.toString() })
        assertEquals("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY", actions[0].remoteInputs!!.single().resultKey)

        // The receiver is run directly with the action's saved intent, as a tap would deliver it,
        // and afterwards no notification is left.
        MarkAsReadReceiver().onReceive(koin.get<Context>(), shadowOf(actions[1].actionIntent).savedIntent)
        assertEquals(0, shadowOf(notifications).size())
    }

    /** Two conversations' notifications each keep a reply action for their own conversation. */
    @Test
    fun theReplyActionOfEachConversationsNotificationAnswersItsOwnConversation() {
        assertTrue(router().isChatNotification(conversationReply("1234", "Das Guthaben ist da.")))
        assertTrue(router().isChatNotification(conversationReply("5678", "Die Rechnung ist unterwegs.")))

        for (conversationId in listOf("1234", "5678")) {
            // Each conversation's notification is found by its id as an Int, and its first
            // action's intent must carry that same conversation id.
            val reply = NotificationCompat.getAction(shadowOf(notifications).getNotification(conversationId.toInt()), 0)!!
            val answers = shadowOf(reply.actionIntent).savedIntent
            assertEquals(conversationId, answers.getStringExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"))
        }
    }

    @Test
    fun aChatEndedPushRewritesTheChatsNotificationWithATapIntentAndroid12Accepts() {
        val chats = koin.get<ChatNotifier>()
        // An inactivity notice for chat-9 comes first, so the chat-ended notice below must replace
        // it and not add a second one.
        chats.notifyInactivity(PushNotification.BeaconChatInactivityNotification("BEACON_CHAT_INACTIVITY", "chat-9", "Sind Sie noch da?"))

        chats.notifyChatEnded(PushNotification.BeaconChatEndedNotification("BEACON_CHAT_ENDED", "chat-9", "Der Chat ist beendet."))

        // single() shows that the ended notice took the inactivity one's place for the same chat.
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("Der Chat ist beendet.", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // From Android 12 on, a PendingIntent without a mutability flag is refused when it is made.
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
    }

    @Test
    fun aDataMapThatIsNotTheSdksIsIgnored() {
        // A map without twi_action and one with the action but no conversationId are both refused,
        // and neither posts anything.
        assertFalse(router().isChatNotification(mapOf("type" to "call", "from" to "+49301234567")))
        assertFalse(router().isChatNotification(mapOf("twi_action" to "BEACON_CONVERSATION_REPLY", "twi_body" to "no id")))
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun thePushTokenIsSubscribedToTheCustomersConversationOnTheHelpDesk() {
        // The conversation belongs to the email set in startSdk.
        val conversationId = server.addConversation("beacon-push", "kunde@example.de", "Guthaben", "Wo ist mein Guthaben?")
        val subscriptions = koin.get<ChatNotificationManager>()
        // The token has to be in the datastore before registration, which reads it from there.
        koin.get<BeaconDatastore>().setPushToken("device-token-1")

        runBlocking { subscriptions.registerPushToken(conversationId) }

        // The server keeps tokens per conversation as a set; exactly this one token must be
        // present, and the datastore marks it registered.
        assertEquals(setOf("device-token-1"), server.beacon("beacon-push").pushTokens[conversationId])
        assertTrue(koin.get<BeaconDatastore>().isPushTokenRegistered)
    }
}
