package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import timber.log.Timber

internal class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    /**
     * Set by onAuthenticationFailure and cleared once an event is handled. PusherService reads it to decide on re-auth
     * and clears it in reset.
     */
    var authFailed = false

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    override fun userSubscribed(channelName: String?, user: User?) {
        // intentionally left empty
    }

    override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {
        // intentionally left empty
    }

    override fun onEvent(event: PusherEvent?) {
        // Null events are ignored and leave authFailed unchanged.
        event?.let {
            Timber.d("Presence onEvent: ${event.eventName}, ${event.channelName}")
            val eventName = event.eventName
            val data = event.data
            realtimeEventHandler.handleEvent(eventName, data)
            // A delivered event shows the channel works, so an earlier failure flag is cleared.
            authFailed = false
        }
    }

    override fun userUnsubscribed(channelName: String?, user: User?) {
        // intentionally left empty
    }
}
