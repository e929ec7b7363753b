package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.g_2
import com.pusher.client.channel.h_2

class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : g_2 {

    /**
     * Same rules as the presence listener: set by a, cleared after a handled event, and reset by
     * PusherService.
     */
    var authFailed = false

    override fun a(message: String, e: Exception) {
        n.a.a.e(e, "private onAuthenticationFailure $message")
        authFailed = true
    }

    override fun b(channelName: String) {
        n.a.a.a("private onSubscriptionSucceeded $channelName")
    }

    override fun onEvent(event: h_2?) {
        // Null events are ignored and leave authFailed unchanged.
        event?.let {
            n.a.a.a("private onEvent: ${event.c()}, ${event.a()}")
            val eventName = event.c()
            val data = event.b()
            realtimeEventHandler.handleEvent(eventName, data)
            authFailed = false
        }
    }
}
