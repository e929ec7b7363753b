/*
 * Drives the conversation use cases, the compose-reply reducer and the notification reply receiver
 * through the SDK's Koin graph against a BeaconServer. Results are read back through ApiClient,
 * DraftStore, BeaconDatastore and the server itself. The server starts lazily once for the class
 * and writes its URL to the beacon.api.url system property, and startSdk touches it before
 * KoinApplicationHolder.start. Before each test a new conversation is filed for the datastore's
 * email, and some tests add their own. Where the work finishes later, a loop idles the main looper
 * and sleeps until the expected state shows up or a ten-second deadline passes, and then asserts.
 */
package com.melvinia.beacon.conversation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.documentfile.provider.DocumentFile
import com.bravirio.stubs.beacon.BeaconServer
import com.google.gson.JsonParser
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.attachment.download.ThreadAttachmentDownloadUseCase
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.conversation.usecase.ConversationThreadsResult
import com.melvinia.beacon.conversation.usecase.GetConversationThreadsUseCase
import com.melvinia.beacon.conversation.usecase.MarkAsReadResult
import com.melvinia.beacon.conversation.usecase.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.conversation.usecase.SendReplyUseCase
import com.melvinia.beacon.conversation.usecase.SetEmailForConversationsUseCase
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.core.livedata.PreviousMessagesResult
import com.melvinia.beacon.data.draft.DraftStore
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult
import com.melvinia.beacon.contactform.config.FormFieldValues
import com.melvinia.beacon.conversation.usecase.ConversationAttachmentUploaderUseCase
import com.melvinia.beacon.conversation.usecase.CreateConversationUseCase
import com.melvinia.beacon.conversation.usecase2.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.ui.message.ConversationStates
import com.melvinia.beacon.internal.presentation.ui.message.MessageAction
import com.melvinia.beacon.core.ui.livedata.ComposeReplyAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyEvent
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Ask side's messages on the help-desk stand-in: previous conversations, a conversation's
 * threads, replies from the SDK and from a notification. A sandbox of its own (the SDK's Koin
 * application keeps the server it started with).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bravirio.stubs.beacon", "com.melvinia.beacon.conversation"])
class MessagesTest {

    /**
     * The companion holds one server that every test instance shares, and by lazy puts off
     * starting it until startSdk first reads it. The beacon beacon-msg is registered with
     * messaging enabled.
     */
    companion object {
        private val server: BeaconServer by lazy {
            BeaconServer.start().also {
                // The URL is published before the first KoinApplicationHolder.start, which runs
                // after this lazy block in startSdk.
                System.setProperty("beacon.api.url", it.url())
                it.addBeacon("beacon-msg", JsonParser.parseString(
                    """{"id":"beacon-msg","companyName":"Bravirio Hilfe","messagingEnabled":true}"""
                ).asJsonObject)
            }
        }
    }

    private lateinit var koin: Koin
    private lateinit var conversationId: String

    @Before
    fun startSdk() {
        // Reading the lazy property starts the server on the first test and does nothing on later
        // ones; it has to come before KoinApplicationHolder.start.
        server
        KoinApplicationHolder.start(RuntimeEnvironment.getApplication())
        // KoinApplicationHolder.koin is nullable, and !! makes setup fail if start left it unset.
        koin = KoinApplicationHolder.koin!!.koin
        koin.get<BeaconDatastore>().apply {
            setBeaconId("beacon-msg")
            setEmail("kunde@example.de")
        }
        // addConversation returns the server's id for the new conversation. Because @Before runs
        // before every test, each test gets a fresh id.
        conversationId = server.addConversation("beacon-msg", "kunde@example.de", "Guthaben", "Wo ist mein Guthaben?")
    }

    /**
     * Reads page 1 of the conversation's threads and takes the first. The tests rely on that entry
     * being the newest, as the thread-order test shows for the use case.
     */
    private fun newestThread() = runBlocking { koin.get<ApiClient>().getConversationThreads(conversationId, 1) }.threads.first()

    @Test
    fun aReplyWithAnAttachmentBecomesANewThreadWhoseFileDownloadsAndItsDraftIsDropped() {
        val file = File(koin.get<Context>().filesDir, "beleg.txt").apply { writeText("Beleg 42") }
        // The draft is saved beforehand so the test can check, further down, that a successful
        // reply leaves an empty draft.
        koin.get<DraftStore>().saveDraft(conversationId, "Danke")

        val result = runBlocking {
            // The use case is called as a function with the conversation id, the text and a single
            // attachment.
            koin.get<SendReplyUseCase>()(conversationId, "Danke", listOf(Attachment(Uri.fromFile(file).toString(), DocumentFile.fromFile(file))))
        }

        // ReplySuccess is referenced without a constructor call, so it is a single object and
        // identity is the check.
        assertSame(ReplyResult.ReplySuccess, result)
        val thread = newestThread()
        assertEquals("Danke", thread.body)
        assertEquals("beleg.txt", thread.attachments.single().filename)
        assertEquals("", koin.get<DraftStore>().getDraft(conversationId))
        // The attachment as the server lists it is downloaded again, and its text must equal what
        // was written ("Beleg 42"). The result is nullable, and !! fails the test on null.
        val downloaded = runBlocking { koin.get<ThreadAttachmentDownloadUseCase>().downloadThreadAttachment(conversationId, thread.attachments.single()) }
        assertEquals("Beleg 42", downloaded!!.readText())
    }

    @Test
    fun anInlineReplyFromTheNotificationIsSentToTheConversation() {
        // The action string plus the notification id and conversation id extras make up the intent
        // the receiver reads.
        val intent = Intent("com.melvinia.beacon.ui.ACTION_REPLY")
            .putExtra("android.intent.extra.NOTIFICATION_ID", 7)
            .putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", conversationId)
        // addResultsToIntent stores the typed text under the result key, the same way the system
        // delivers an inline notification reply.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY").build()),
            intent, Bundle().apply { putCharSequence("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY", "Vom Sperrbildschirm") })

        // The send may finish after onReceive returns, so the loop below polls the newest thread
        // for up to ten seconds before the final assert.
        ConversationNotificationReplyReceiver().onReceive(koin.get(), intent)

        val deadline = System.currentTimeMillis() + 10_000
        while (newestThread().body != "Vom Sperrbildschirm" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("Vom Sperrbildschirm", newestThread().body)
    }

    @Test
    fun previousConversationsTakeAValidEmailFirstThenListTheCustomersConversations() {
        // This second conversation belongs to another email, so the list after that email is
        // accepted should hold only this one and not the conversation from startSdk.
        server.addConversation("beacon-msg", "anna@example.de", "Guthaben", "Wo ist mein Guthaben?")
        val setEmail = koin.get<SetEmailForConversationsUseCase>()

        // An address without a domain is refused as InvalidEmail before any listing happens.
        assertSame(PreviousMessagesResult.InvalidEmail, runBlocking { setEmail("anna@") })
        val result = runBlocking { setEmail("anna@example.de") } as PreviousMessagesResult.Messages

        assertEquals(listOf("Guthaben"), result.messages.map { it.subject })
        // Accepting the email also stores it in the datastore, replacing the one set in startSdk.
        assertEquals("anna@example.de", koin.get<BeaconDatastore>().email)
    }

    @Test
    fun aConversationsThreadsComeNewestFirstAndMarkingOneReadClearsTheUnreadCount() {
        // Switching the customer email makes the conversation below the one whose unread count and
        // threads are read.
        koin.get<BeaconDatastore>().setEmail("jonas@example.de")
        val id = server.addConversation("beacon-msg", "jonas@example.de", "Tarife", "Was kostet Polen?")
        // One agent reply leaves one unread item, which gives the count of 1 asserted next.
        server.agentReply("beacon-msg", id, "Anna Berg", "9 Cent pro Minute.")
        val api = koin.get<BeaconApi>()
        assertEquals(1, runBlocking { api.getUnreadCount() })

        val threads = (runBlocking { koin.get<GetConversationThreadsUseCase>()(id, 1) } as ConversationThreadsResult.Success).threads.threads
        // The agent's reply is listed before the customer's opening message, so threads come
        // newest first.
        assertEquals(listOf("9 Cent pro Minute.", "Was kostet Polen?"), threads.map { it.body })

        // Marking the newest thread, threads[0], as read brings the unread count from 1 to 0.
        assertSame(MarkAsReadResult.Success, runBlocking { koin.get<MarkConversationThreadAsReadUseCase>()(id, threads[0].id) })
        assertEquals(0, runBlocking { api.getUnreadCount() })
    }

    @Test
    fun theReplyDraftOutlivesTheScreenAnEmptyReplyIsRefusedAndASentOneIsANewThread() {
        // The main looper is idled after each action so the state and events the reducer posts are
        // in place before they are read.
        val main = shadowOf(Looper.getMainLooper())
        // The draft is set through one reducer obtained from Koin and read back after Init through
        // another koin.get, so it must be kept outside the view state of this single call.
        koin.get<ComposeReplyReducer>().handleAction(ComposeReplyAction.DraftChanged(conversationId, "Noch eine Frage"), ViewState.Idle)

        val reducer = koin.get<ComposeReplyReducer>()
        reducer.handleAction(ComposeReplyAction.Init(conversationId), ViewState.Idle)
        main.idle()
        assertEquals("Noch eine Frage", (reducer.getViewState() as ReplyResult.Form).originalDraft)

        // A text of only two spaces counts as empty. The reducer emits the one-shot EmptyReply
        // event, and the newest-thread check further down shows this text was not sent.
        reducer.handleAction(ComposeReplyAction.Send(conversationId, "  ", emptyList()), ViewState.Idle)
        main.idle()
        assertSame(ComposeReplyEvent.EmptyReply, reducer.getViewEvents().liveData.value!!.getContentIfNotHandled())

        reducer.handleAction(ComposeReplyAction.Send(conversationId, "Noch eine Frage", emptyList()), ViewState.Idle)
        val deadline = System.currentTimeMillis() + 10_000
        // The loop compares by identity with the ReplySuccess object and polls for up to ten
        // seconds while the send runs.
        while (reducer.getViewState() !== ReplyResult.ReplySuccess && System.currentTimeMillis() < deadline) {
            main.idle()
            Thread.sleep(50)
        }
        assertSame(ReplyResult.ReplySuccess, reducer.getViewState())
        assertEquals("Noch eine Frage", newestThread().body)
        // After a successful send the stored draft for the conversation is the empty string.
        assertEquals("", koin.get<DraftStore>().getDraft(conversationId))
    }

    @Test
    fun aContactFormMessageWithACustomFieldAndAnAttachmentBecomesAConversationInThePreviousOnes() {
        koin.get<BeaconDatastore>().setEmail("lena@example.de")
        val file = File(koin.get<Context>().filesDir, "rechnung.txt").apply { writeText("Rechnung 7") }
        // The attachment is uploaded before the conversation exists, and the returned ids go into
        // FormFieldValues so the new conversation carries them.
        val ids = runBlocking {
            koin.get<ConversationAttachmentUploaderUseCase>().uploadAttachments(listOf(Attachment(Uri.fromFile(file).toString(), DocumentFile.fromFile(file))))
        }
        // The custom field with id 7 maps to "K-42"; the server keeps the value under the key "7",
        // as customFieldValue reads it below.
        val values = FormFieldValues("Lena Vogt", "Rechnung", "Die Rechnung stimmt nicht.", "lena@example.de",
            mapOf(CustomField(7, "Kundennummer") to CustomFieldValue("K-42")), ids)

        val created = runBlocking { koin.get<CreateConversationUseCase>()(MessageAction.Input(values)) }

        // Created carries the email the conversation was filed under.
        assertEquals(ConversationStates.Created("lena@example.de"), created)
        // The listing runs for the email set at the start of this test, and single() requires
        // exactly the one conversation the form created.
        val listed = runBlocking { koin.get<ShowPreviousMessagesUseCase>()() } as PreviousMessagesResult.Messages
        val conversation = listed.messages.single()
        assertEquals("Rechnung", conversation.subject)
        val thread = runBlocking { koin.get<ApiClient>().getConversationThreads(conversation.id, 1) }.threads.single()
        assertEquals("rechnung.txt", thread.attachments.single().filename)
        assertEquals("K-42", server.beacon("beacon-msg").customFieldValue(conversation.id, "7"))
    }
}
