/*
 * Forwards Pusher connection state changes to PusherService. Only a change into CONNECTED calls
 * onConnected, which starts channel subscription, while every other state and every error is only
 * logged.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import timber.log.Timber

internal class PusherConnectionListener(
    private val service: PusherService
) : ConnectionEventListener {

    override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
        Timber.d("State changed to " + connectionStateChange.currentState + " from " + connectionStateChange.previousState)

        when (connectionStateChange.currentState) {
            ConnectionState.CONNECTED -> {
                service.onConnected()
            }
            ConnectionState.DISCONNECTED -> {
                Timber.d("Pusher Disconnected")
            }
            else -> {
                Timber.d("Pusher IN_FLIGHT")
            }
        }
    }

    override fun onError(message: String?, code: String?, e: Exception?) {
        // Nothing reconnects from here; the error is only logged.
        Timber.w(e, "There was a problem connecting! $code : $message")
    }
}
