/*
 * Receives Pusher events on the private chat channel and passes each event's name and data to
 * RealtimeEventHandler. Authentication failures are recorded in authFailed for PusherService to
 * read.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import timber.log.Timber

internal class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    /**
     * Same rules as the presence listener: set by onAuthenticationFailure, cleared after a handled event, and reset by
     * PusherService.
     */
    var authFailed = false

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }

    override fun onEvent(event: PusherEvent?) {
        // A null event is ignored and leaves authFailed as it is.
        event?.let {
            Timber.d("private onEvent: ${event.eventName}, ${event.channelName}")
            val eventName = event.eventName
            val data = event.data
            realtimeEventHandler.handleEvent(eventName, data)
            // Cleared only after handleEvent returns, so an exception from the handler leaves an
            // earlier failure recorded.
            authFailed = false
        }
    }
}
