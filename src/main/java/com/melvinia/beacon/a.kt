package com.melvinia.beacon

import android.content.Context
import android.content.Intent
import com.melvinia.beacon.chat.notification.push.PushMessageRouter
import com.melvinia.beacon.core.base.KoinApplicationHolder
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.PreFilledForm

/**
 * The SDK's entry point for the host app. Build one with [b] (c sets the beacon id, b builds);
 * [f] adds session attributes. Both are kept until the SDK first opens (start), which writes
 * them to its datastore, and written at once afterwards.
 */
class a private constructor(val beaconId: String) {

    /**
     * Builder: c(beaconId) sets the beacon to show, b() builds and selects it.
     */
    class b {
        private var beaconId: String = ""

        fun c(beaconId: String): b {
            this.beaconId = beaconId
            return this
        }

        fun b(): a {
            if (beaconId.isBlank()) throw BeaconException("A beacon id is required")
            return a(beaconId).also {
                current = it
                datastore()?.setBeaconId(beaconId)
            }
        }
    }

    companion object {
        private var current: a? = null
        private val pendingAttributes = LinkedHashMap<String, String>()

        /** The values [prefill] gave, until the contact form hands them to its reducer as it opens. */
        internal var preFilledForm: PreFilledForm? = null

        /**
         * Adds attributes to the session's; a key given again takes the new value.
         */
        @JvmStatic
        fun f(attributes: Map<String, String>) {
            synchronized(pendingAttributes) { pendingAttributes.putAll(attributes) }
            datastore()?.let { writeAttributes(it) }
        }

        /**
         * Starts the SDK's Koin application and hands it what the host app configured so far.
         */
        internal fun start(context: Context): BeaconDatastore {
            KoinApplicationHolder.start(context.applicationContext)
            val store = datastore()!!
            current?.let { store.setBeaconId(it.beaconId) }
            writeAttributes(store)
            return store
        }

        /**
         * A push message's data map as the host app's push service hands it over; true when it
         * was the SDK's (a chat or conversation reply, a chat's inactivity or end) and is handled.
         */
        @JvmStatic
        fun handlePush(context: Context, data: Map<String, String>): Boolean {
            start(context)
            return KoinApplicationHolder.koin!!.koin.get<PushMessageRouter>().isChatNotification(data)
        }

        /**
         * Opens the help desk straight on [screen]: ARTICLE takes the article's url, ANSWERS an
         * optional search term. ASK, ANSWERS, CONTACT_FORM and PREVIOUS_MESSAGES are the home
         * screen's routes; the others are resolved against the beacon's config.
         */
        @JvmStatic
        fun navigate(context: Context, screen: BeaconScreens, args: List<String>) {
            start(context)
            val intent = when (screen) {
                BeaconScreens.ASK, BeaconScreens.ANSWERS, BeaconScreens.CONTACT_FORM, BeaconScreens.PREVIOUS_MESSAGES ->
                    HomeActivity.createIntent(context, screen, args)
                else -> CustomNavigateActivity.createIntent(context, screen, args)
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** The contact form opens with these values. */
        @JvmStatic
        fun prefill(form: PreFilledForm) {
            preFilledForm = form
        }

        private fun datastore(): BeaconDatastore? = KoinApplicationHolder.koin?.koin?.get(BeaconDatastore::class)

        private fun writeAttributes(store: BeaconDatastore) {
            synchronized(pendingAttributes) {
                if (pendingAttributes.isEmpty()) return
                store.setSessionAttributes(store.sessionAttributes + pendingAttributes)
                pendingAttributes.clear()
            }
        }
    }
}
