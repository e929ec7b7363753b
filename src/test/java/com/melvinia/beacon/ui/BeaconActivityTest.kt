package com.melvinia.beacon.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravirio.stubs.beacon.BeaconServer
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.melvinia.beacon.a
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconActivityTest {

    companion object {
        /** One stand-in for the class: the SDK's Koin application keeps the base URL it started with. */
        private val server: BeaconServer by lazy {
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
        server
        a.b().c(beaconId).b()
        a.f(hashMapOf("phone" to "+49301234567"))
        val beacon = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        val next = shadowOf(beacon).nextStartedActivity
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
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
        articles.measure(0, 0)
        articles.layout(0, 0, 1000, 1000)
        assertEquals(2, articles.adapter!!.itemCount)
        assertEquals("Guthaben aufladen",
            articles.getChildAt(0).findViewById<TextView>(R.id.hs_beacon_article_title).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.hs_beacon_home_answers).visibility)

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
}
