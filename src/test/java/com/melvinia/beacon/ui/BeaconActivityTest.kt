/*
 * Drives the SDK's activities under Robolectric against a BeaconServer: the home screen loading
 * and error states, article search, opening articles and following links, ratings, navigation by
 * URL, the contact form, previous conversations, and replies. openSupport starts the SDK for a
 * beacon id, builds BeaconActivity, follows the activity it started into HomeActivity, and polls
 * until the progress view is no longer visible. openFaq and openAsk add their beacons on first
 * use, so the tests share one server in any order. waitFor idles the main looper in 10 ms steps
 * for up to ten seconds and then asserts. Activities are built from nextStartedActivity, and
 * results are passed back by hand with receiveResult.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyActivity
import java.io.File
import com.melvinia.beacon.internal.data.remote.ApiClient
import android.os.Looper
import android.view.MotionEvent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravirio.stubs.beacon.BeaconServer
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.melvinia.beacon.a
import com.melvinia.beacon.article.search.RateArticleUseCase
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.PreFilledForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class BeaconActivityTest {

    companion object {
        /** One stand-in for the class: the SDK's Koin application keeps the base URL it started with. */
        private val server: BeaconServer by lazy {
            // beacon-de has docs on, chat off and focus SELF_SERVICE, with two agents and three
            // articles. The home list shows two articles, so the one added with false is not among
            // them.
            BeaconServer.start().also {
                System.setProperty("beacon.api.url", it.url())
                it.addBeacon("beacon-de", JsonParser.parseString(
                    """{"id":"beacon-de","companyName":"Bravirio Hilfe","messagingEnabled":true,"docsEnabled":true,
                       "display":{"color":"#336699","focusMode":"SELF_SERVICE"},"messaging":{"chatEnabled":false}}"""
                ).asJsonObject)
                it.addAgent("beacon-de", "a1", "Anna Berg", null)
                it.addAgent("beacon-de", "a2", "Jonas Weber", null)
                it.addArticle("beacon-de", "10", "Guthaben aufladen", "<p>So laden Sie Ihr Guthaben auf.</p>", true)
                it.addArticle("beacon-de", "11", "Anrufe ins Ausland", "<p>Tarife fuer Auslandsanrufe.</p>", true)
                it.addArticle("beacon-de", "12", "Konto loeschen", "<p>Nicht vorgeschlagen.</p>", false)
            }
        }
    }

    /** Opens the SDK as the Support screen does and waits until its home screen has left loading. */
    private fun openSupport(beaconId: String): HomeActivity {
        // Reading the lazy property starts the server the first time and does nothing afterwards.
        server
        a.b().c(beaconId).b()
        a.f(hashMapOf("phone" to "+49301234567"))
        // setup() runs create, start and resume. BeaconActivity then starts HomeActivity, and that
        // intent is taken from the shadow to build it.
        val beacon = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        val next = shadowOf(beacon).nextStartedActivity
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        // A beacon the server does not know also ends loading, in the error state, so the loop
        // exits either way or gives up after ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (home.findViewById<View>(R.id.hs_beacon_home_progress).visibility == View.VISIBLE &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return home
    }

    @Test
    fun liveChatButtonOpensTheHomeScreenWithTheBeaconsConfigAgentsAndSuggestions() {
        val home = openSupport("beacon-de")

        assertEquals("Bravirio Hilfe", home.findViewById<TextView>(R.id.hs_beacon_home_title).text.toString())
        val tabs = home.findViewById<TabLayout>(R.id.hs_beacon_home_tabs)
        assertEquals(View.VISIBLE, tabs.visibility)
        val articles = home.findViewById<RecyclerView>(R.id.hs_beacon_home_articles)
        // A RecyclerView creates child views only during layout; measuring and laying it out at
        // 1000 px makes getChildAt(0) available.
        articles.measure(0, 0)
        articles.layout(0, 0, 1000, 1000)
        assertEquals(2, articles.adapter!!.itemCount)
        assertEquals("Guthaben aufladen",
            articles.getChildAt(0).findViewById<TextView>(R.id.hs_beacon_article_title).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hs_beacon_home_answers).visibility)

        // Selecting the second tab shows the ask view, where the agents' names are joined with ",
        // ".
        tabs.getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hs_beacon_home_ask).visibility)
        assertEquals("Anna Berg, Jonas Weber", home.findViewById<TextView>(R.id.hs_beacon_home_agents).text.toString())
    }

    @Test
    fun aBeaconTheServerDoesNotKnowShowsTheErrorState() {
        val home = openSupport("beacon-unknown")

        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hs_beacon_home_error).visibility)
        assertEquals(home.getString(R.string.hs_beacon_something_went_wrong),
            home.findViewById<TextView>(R.id.hs_beacon_home_error_text).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.hs_beacon_home_tabs).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.hs_beacon_home_answers).visibility)
    }

    /** A docs beacon: two articles on roaming (the first links to the second) and one on passwords. */
    private fun openFaq(): HomeActivity {
        // The check keeps the beacon and its articles from being added twice, whichever test calls
        // openFaq first.
        if (server.beacon("beacon-faq") == null) {
            server.addBeacon("beacon-faq", JsonParser.parseString(
                """{"id":"beacon-faq","companyName":"FAQ","messagingEnabled":true,"docsEnabled":true,
                   "display":{"focusMode":"SELF_SERVICE"},"messaging":{"chatEnabled":false}}"""
            ).asJsonObject)
            // Article 20 links to article 21 through the server's docs URL, the link the article
            // test follows.
            val abroad = server.url() + "docs/beacon-faq/article/21"
            server.addArticle("beacon-faq", "20", "Roaming in der EU",
                "<p>Roaming kostet in der EU nichts extra. Siehe <a href=\"$abroad\">ausserhalb der EU</a>.</p>", true)
            server.addArticle("beacon-faq", "21", "Roaming ausserhalb der EU", "<p>Dort gelten Roaming-Tarife.</p>", true)
            server.addArticle("beacon-faq", "22", "Passwort vergessen", "<p>Setzen Sie es zurueck.</p>", false)
        }
        return openSupport("beacon-faq")
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Asserting after the loop turns a timeout into a test failure instead of a silent pass.
        assertTrue(condition())
    }

    /**
     * Calling onEditorAction with IME_ACTION_SEARCH runs the search as the keyboard's search key
     * would. The results appear in the home articles list, which is returned.
     */
    private fun search(home: HomeActivity, query: String): RecyclerView {
        home.findViewById<EditText>(R.id.hs_beacon_home_search).apply {
            setText(query)
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        return home.findViewById(R.id.hs_beacon_home_articles)
    }

    /**
     * Lays out 2000 px so every result row gets a view; mapNotNull skips rows without an article
     * title, such as the can't-find row.
     */
    private fun RecyclerView.titles(): List<String> {
        measure(0, 0)
        layout(0, 0, 1000, 2000)
        return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.hs_beacon_article_title)?.text?.toString() }
    }

    private fun articleName(article: ArticleActivity) =
        article.findViewById<TextView>(R.id.hs_beacon_article_name).text.toString()

    @Test
    fun aSearchListsTheArticlesWithTheWordAndTheCantFindRow_aSearchWithNoMatchShowsNoResults() {
        val home = openFaq()

        val articles = search(home, "Roaming")
        // Three items: the two Roaming articles plus the can't-find row at position 2. The
        // password article does not match the word.
        waitFor { articles.adapter!!.itemCount == 3 }
        assertEquals(listOf("Roaming in der EU", "Roaming ausserhalb der EU"), articles.titles())
        assertEquals(R.layout.hs_beacon_item_article_cant_find, articles.adapter!!.getItemViewType(2))

        // With no match only one item is left, and the answers title switches to the no-results
        // text.
        search(home, "Zahnpasta")
        val title = home.findViewById<TextView>(R.id.hs_beacon_home_answers_title)
        waitFor { title.text.toString() == home.getString(R.string.hs_beacon_no_results) }
        assertEquals(1, articles.adapter!!.itemCount)
    }

    @Test
    fun anArticleOpensFromTheListAndALinkInsideItOpensTheOther_backReturnsToTheFirst() {
        val home = openFaq()
        val articles = home.findViewById<RecyclerView>(R.id.hs_beacon_home_articles)
        // Called for its layout side effect, so the list has child views to click.
        articles.titles()
        articles.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val article = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        waitFor { articleName(article) == "Roaming in der EU" }
        val body = article.findViewById<TextView>(R.id.hs_beacon_article_body)
        // The body's link becomes exactly one ClickableSpan in the Spanned text, and clicking it
        // loads article 21 into the same activity.
        val link = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(body)
        waitFor { articleName(article) == "Roaming ausserhalb der EU" }

        // Back shows the article opened before the link instead of leaving the screen.
        article.onBackPressed()
        waitFor { articleName(article) == "Roaming in der EU" }

        // Id 99 is not on the server, so the screen ends in the not-found text.
        val missing = Robolectric.buildActivity(ArticleActivity::class.java, ArticleActivity.createIntent(home, "99")).setup().get()
        val error = missing.findViewById<TextView>(R.id.hs_beacon_article_error_text)
        waitFor { error.text.toString() == missing.getString(R.string.hs_beacon_article_not_found) }
    }

    @Test
    fun aDownRatingOffersToTalkToTheTeam_whichTakesHomeToTheAskTab() {
        val home = openFaq()
        val articles = home.findViewById<RecyclerView>(R.id.hs_beacon_home_articles)
        articles.titles()
        // Row 1 is the second suggested article, which the wait below confirms as article 21.
        articles.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(home).nextStartedActivity
        val article = Robolectric.buildActivity(ArticleActivity::class.java, started).setup().get()
        // The test also waits for the negative animation's composition to load, since its progress
        // is set after the rating.
        waitFor { articleName(article) == "Roaming ausserhalb der EU" &&
            article.findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).composition != null }

        val down = article.findViewById<View>(R.id.btnNegativeRating)
        // A raw down and up touch pair goes to the button; the wait then checks for exactly one
        // negative rating of article 21 on the server.
        down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor { server.beacon("beacon-faq").rating("21", false) == 1 }
        // The host's drawables do not play Lottie animations: the down animation is put at its end.
        article.findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).progress = 1f
        shadowOf(Looper.getMainLooper()).idle()

        // The talk card of the escalation dialog finishes the article with RESULT_OK. Robolectric
        // does not deliver that result on its own, so it is handed to home with receiveResult.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.escalationCardTalk).performClick()
        assertTrue(article.isFinishing)
        shadowOf(home).receiveResult(started, shadowOf(article).resultCode, shadowOf(article).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(article).resultCode)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hs_beacon_home_ask).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.hs_beacon_home_answers).visibility)
    }

    @Test
    fun aRatingIsStoredByTheHelpDeskAndASecondRatingIsAlreadyRated() {
        val home = openFaq()
        // Article 22 is not suggested on the home list, so it is opened directly with
        // createIntent.
        val article = Robolectric.buildActivity(ArticleActivity::class.java,
            ArticleActivity.createIntent(home, "22")).setup().get()
        waitFor { articleName(article) == "Passwort vergessen" }

        article.findViewById<View>(R.id.btnPositiveRating).performClick()
        waitFor { server.beacon("beacon-faq").rating("22", true) == 1 }

        // A second positive rating of the same article through RateArticleUseCase comes back as
        // Conflict, and the server's count stays at 1.
        val again = runBlocking { home.getKoin().get<RateArticleUseCase>()(RateArticleUseCase.RateArticleFeedback.Positive("22")) }
        assertEquals(RateArticleUseCase.RateArticleResult.Conflict, again)
        assertEquals(1, server.beacon("beacon-faq").rating("22", true))
    }

    @Test
    fun theEntryOpensAnArticleStraightByItsUrl() {
        val home = openFaq()
        a.navigate(home, BeaconScreens.ARTICLE, listOf(server.url() + "docs/beacon-faq/article/22"))
        // The next started screen is CustomNavigateActivity; once it is finishing, it has started
        // the article screen, which shows article 22 from the URL.
        val navigate = next<CustomNavigateActivity>(home)
        waitFor { navigate.isFinishing }

        val article = next<ArticleActivity>(navigate)
        waitFor { articleName(article) == "Passwort vergessen" }
    }

    /** A beacon whose contact form asks for name and subject and takes files, with one custom field. */
    private fun openAsk(): HomeActivity {
        // Added once: a contact form showing name and subject, allowing attachments, and one
        // required custom field with id 7.
        if (server.beacon("beacon-ask") == null) {
            server.addBeacon("beacon-ask", JsonParser.parseString(
                """{"id":"beacon-ask","companyName":"Ask","messagingEnabled":true,"docsEnabled":false,
                   "messaging":{"chatEnabled":false,"contactForm":{"showName":true,"showSubject":true,"allowAttachments":true}}}"""
            ).asJsonObject).customFields.add(JsonParser.parseString("""{"id":7,"name":"Kundennummer","required":true}""").asJsonObject)
            server.addAgent("beacon-ask", "a1", "Anna Berg", null)
        }
        return openSupport("beacon-ask")
    }

    /**
     * Builds and sets up the activity that the given one started last.
     */
    private inline fun <reified T : Activity> next(from: Activity): T =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    /**
     * Gives null when the field shows no error.
     */
    private fun errorOf(activity: Activity, id: Int) = activity.findViewById<EditText>(id).error?.toString()

    @Test
    fun theContactFormShowsItsOwnValidation_thenSendsAMessageWithACustomFieldAndAnAttachment() {
        val home = openAsk()
        // Clearing the stored email leaves the form's email field empty, so the first send fails
        // email validation.
        home.getKoin().get<BeaconDatastore>().setEmail("")
        home.findViewById<View>(R.id.hs_beacon_home_message).performClick()
        val form = next<SendMessageActivity>(home)
        waitFor { form.findViewById<View>(R.id.hs_beacon_form_content).visibility == View.VISIBLE }

        // Sending the empty form shows field errors. The test waits for the message error, then
        // checks the invalid-email text on the email field.
        form.findViewById<View>(R.id.hs_beacon_form_send).performClick()
        waitFor { errorOf(form, R.id.hs_beacon_form_message) != null }
        assertEquals(form.getString(R.string.hs_beacon_form_email_invalid), errorOf(form, R.id.hs_beacon_form_email))

        form.findViewById<EditText>(R.id.hs_beacon_form_name).setText("Lena Vogt")
        form.findViewById<EditText>(R.id.hs_beacon_form_email).setText("lena@example.de")
        form.findViewById<EditText>(R.id.hs_beacon_form_subject).setText("Rechnung")
        form.findViewById<EditText>(R.id.hs_beacon_form_message).setText("Die Rechnung stimmt nicht.")
        (form.findViewById<LinearLayout>(R.id.hs_beacon_form_custom_fields).getChildAt(0) as EditText).setText("K-42")
        val file = File(form.filesDir, "rechnung.txt").apply { writeText("Rechnung 7") }
        form.findViewById<View>(R.id.hs_beacon_form_attach).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val attachments = form.findViewById<LinearLayout>(R.id.hs_beacon_form_attachments)
        waitFor { attachments.childCount == 1 }
        form.findViewById<View>(R.id.hs_beacon_form_send).performClick()

        val sent = form.findViewById<TextView>(R.id.hs_beacon_form_sent)
        waitFor { sent.visibility == View.VISIBLE }
        // The sent text is the format string filled with the email the message was sent from.
        assertEquals(form.getString(R.string.hs_beacon_form_sent, "lena@example.de"), sent.text.toString())
        val api = home.getKoin().get<ApiClient>()
        // The new conversation is the only one on page 1, and the server holds its custom field 7
        // value and its single attachment's name.
        val conversation = runBlocking { api.getConversations(1) }.items.single()
        assertEquals("K-42", server.beacon("beacon-ask").customFieldValue(conversation.id, "7"))
        assertEquals("rechnung.txt", runBlocking { api.getConversationThreads(conversation.id, 1) }.threads.single().attachments.single().filename)
    }

    @Test
    fun theContactFormOpensWithTheAppsPrefilledValues_whichTheSentMessageCarries() {
        val home = openAsk()
        val datastore = home.getKoin().get<BeaconDatastore>()
        // Email and name are cleared so the form's values can come only from the prefill.
        datastore.setEmail("")
        datastore.setName("")
        a.prefill(PreFilledForm(name = "Paul Kern", subject = "Tarif", message = "Welcher Tarif passt?",
            email = "paul@example.de", customFieldValues = mapOf(7 to "K-7")))
        a.navigate(home, BeaconScreens.CONTACT_FORM, emptyList())
        // Navigating starts a HomeActivity first, which then starts the form.
        val form = next<SendMessageActivity>(next<HomeActivity>(home))
        waitFor { form.findViewById<View>(R.id.hs_beacon_form_content).visibility == View.VISIBLE }
        assertEquals("Paul Kern", form.findViewById<EditText>(R.id.hs_beacon_form_name).text.toString())
        assertEquals("paul@example.de", form.findViewById<EditText>(R.id.hs_beacon_form_email).text.toString())

        form.findViewById<View>(R.id.hs_beacon_form_send).performClick()
        waitFor { form.findViewById<View>(R.id.hs_beacon_form_sent).visibility == View.VISIBLE }
        val api = home.getKoin().get<ApiClient>()
        val conversation = runBlocking { api.getConversations(1) }.items.single()
        assertEquals("Tarif", conversation.subject)
        assertEquals("K-7", server.beacon("beacon-ask").customFieldValue(conversation.id, "7"))
        val thread = runBlocking { api.getConversationThreads(conversation.id, 1) }.threads.single()
        // The thread carries the prefilled message as its body and the prefilled name as its
        // author.
        assertEquals("Welcher Tarif passt?" to "Paul Kern", thread.body to thread.createdBy?.name)
        // The stored prefill is cleared after the checks so later tests do not see it.
        datastore.resetPreFilledForm()
    }

    @Test
    fun previousConversationsAskForTheEmailFirst_thenListTheCustomersConversationsWhichOpen() {
        val home = openAsk()
        home.getKoin().get<BeaconDatastore>().setEmail("")
        val id = server.addConversation("beacon-ask", "mia@example.de", "Roaming", "Geht Roaming in der Schweiz?")
        // With no stored email, the list screen first shows the email group.
        val list = Robolectric.buildActivity(ConversationsActivity::class.java, ConversationsActivity.createIntent(home)).setup().get()
        val email = list.findViewById<EditText>(R.id.hs_beacon_conversations_email)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.hs_beacon_conversations_email_group).visibility)

        email.setText("mia@")
        list.findViewById<View>(R.id.hs_beacon_conversations_email_submit).performClick()
        // An address without a domain sets an error on the email field instead of listing.
        waitFor { email.error != null }
        email.setText("mia@example.de")
        list.findViewById<View>(R.id.hs_beacon_conversations_email_submit).performClick()

        val items = list.findViewById<RecyclerView>(R.id.hs_beacon_conversations_list)
        waitFor { items.adapter!!.itemCount == 1 }
        items.measure(0, 0)
        items.layout(0, 0, 1000, 1000)
        assertEquals("Roaming", items.getChildAt(0).findViewById<TextView>(R.id.hs_beacon_conversation_subject).text.toString())
        items.getChildAt(0).performClick()
        // Tapping the row starts ConversationActivity with the conversation's id in EXTRA_MESSAGE.
        assertEquals(id, shadowOf(list).nextStartedActivity.getStringExtra(ConversationActivity.EXTRA_MESSAGE))
    }

    /**
     * Lays out 3000 px so every thread row gets a view, and reads each row's body text.
     */
    private fun RecyclerView.bodies(): List<String> {
        measure(0, 0)
        layout(0, 0, 1000, 3000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.hs_beacon_thread_body).text.toString() }
    }

    @Test
    fun aConversationShowsItsThreadsNewestFirst_aReplyKeepsItsDraftRefusesEmptyAndBecomesANewThread() {
        val home = openAsk()
        home.getKoin().get<BeaconDatastore>().setEmail("jonas@example.de")
        val id = server.addConversation("beacon-ask", "jonas@example.de", "Tarife", "Was kostet Polen?")
        server.agentReply("beacon-ask", id, "Anna Berg", "9 Cent pro Minute.")
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.createIntent(home, id)).setup().get()
        val threads = conversation.findViewById<RecyclerView>(R.id.hs_beacon_conversation_threads)
        // The customer's message and one agent reply make two threads.
        waitFor { threads.adapter!!.itemCount == 2 }
        assertEquals(listOf("9 Cent pro Minute.", "Was kostet Polen?"), threads.bodies())
        assertEquals("Tarife", conversation.findViewById<TextView>(R.id.hs_beacon_conversation_title).text.toString())

        conversation.findViewById<View>(R.id.hs_beacon_conversation_reply).performClick()
        // Text typed into a first ReplyActivity that is finished without sending must reappear in
        // the next ReplyActivity as its draft.
        next<ReplyActivity>(conversation).apply {
            findViewById<EditText>(R.id.hs_beacon_reply_text).setText("Und Tschechien?")
            finish()
        }
        conversation.findViewById<View>(R.id.hs_beacon_conversation_reply).performClick()
        val started = shadowOf(conversation).nextStartedActivity
        val reply = Robolectric.buildActivity(ReplyActivity::class.java, started).setup().get()
        val text = reply.findViewById<EditText>(R.id.hs_beacon_reply_text)
        waitFor { text.text.toString() == "Und Tschechien?" }

        // A single space is refused with the empty-reply error, and the activity stays open.
        text.setText(" ")
        reply.findViewById<View>(R.id.hs_beacon_reply_send).performClick()
        val error = reply.findViewById<TextView>(R.id.hs_beacon_reply_error)
        waitFor { error.text.toString() == reply.getString(R.string.hs_beacon_reply_empty) }

        text.setText("Und Tschechien?")
        reply.findViewById<View>(R.id.hs_beacon_reply_send).performClick()
        waitFor { reply.isFinishing }
        // The reply's result is handed back to the conversation, which then lists the new thread
        // first.
        shadowOf(conversation).receiveResult(started, shadowOf(reply).resultCode, shadowOf(reply).resultIntent)
        // The rows settle once the list's insert has been laid out.
        waitFor { threads.adapter!!.itemCount == 3 && threads.bodies().first() == "Und Tschechien?" }
    }
}
