package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.e_2
import com.pusher.client.channel.h_2
import com.pusher.client.channel.j_2

class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : e_2 {

    /**
     * Set by a and cleared once an event is handled. PusherService reads it to decide on re-auth
     * and clears it in reset.
     */
    var authFailed = false

    override fun a(message: String, e: Exception) {
        n.a.a.e(e, "Presence onAuthenticationFailure $message")
        authFailed = true
    }

    override fun b(channelName: String) {
        n.a.a.a("Presence onSubscriptionSucceeded $channelName")
    }

    override fun c(channelName: String?, user: j_2?) {
        // intentionally left empty
    }

    override fun d(channelName: String?, users: MutableSet<j_2>?) {
        // intentionally left empty
    }

    override fun onEvent(event: h_2?) {
        // Null events are ignored and leave authFailed unchanged.
        event?.let {
            n.a.a.a("Presence onEvent: ${event.c()}, ${event.a()}")
            val eventName = event.c()
            val data = event.b()
            realtimeEventHandler.handleEvent(eventName, data)
            // A delivered event shows the channel works, so an earlier failure flag is cleared.
            authFailed = false
        }
    }

    override fun e(channelName: String?, user: j_2?) {
        // intentionally left empty
    }
}
