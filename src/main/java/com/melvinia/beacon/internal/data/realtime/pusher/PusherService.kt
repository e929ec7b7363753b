/*
 * Runs the Pusher connection for the current chat. connect registers PusherConnectionListener, and
 * on CONNECTED, onConnected reads the cached chat in an IO coroutine and subscribes its presence
 * and private channels. Authorization failures are tracked in three places: the authorizer and the
 * authFailed flag on each listener. reauthIfNeeded then resubscribes or reconnects. reset
 * disconnects and clears the names and all three records.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.data.remote.DataSource
import com.melvinia.beacon.network.ApiProvider
import com.melvinia.beacon.network.ApiService
import com.melvinia.beacon.network.config.MoshiJsonConverter
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PresenceChannelListener,
    private val privateListener: PrivateChannelListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    parser: ApiProvider,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = Job(),
    private val triggerThrottler: Throttler = Throttler(100L)
) {

    /**
     * Built in init. sendCustomerTyping casts it to MoshiJsonConverter.TypedAdapter, so
     * createService must return that type.
     */
    private val parser: ApiService<RealTimeEventWithUserApiWrapper>
    private val scope: CoroutineScope
    /**
     * Stays empty until onConnected or reauthIfNeeded copies it from the cached chat, and reset
     * empties it again.
     */
    var presenceChannelName = ""
    private var privateChannelName = ""
    /**
     * These are the event names bound to the private listener on subscribePrivate; presenceEvents
     * does the same for the presence channel.
     */
    private val privateEvents = arrayOf(
        EventType.MESSAGE_ADDED.toString(),
        EventType.MESSAGE_UPDATED.toString(),
        EventType.EVENT_ADDED.toString(),
        EventType.CHAT_ENDED.toString(),
        EventType.CUSTOMER_INACTIVE.toString()
    )

    private val presenceEvents = arrayOf(
        EventType.AGENT_JOINED.toString(),
        EventType.USER_TYPING.toString(),
        EventType.USER_STOPPED_TYPING.toString()
    )

    private val connectionListener = PusherConnectionListener(this)

    init {
        this.parser =
            parser.createService(RealTimeEventWithUserApiWrapper::class.java)
        // Coroutines launched here run on ioContext, and cancelling job cancels all of them.
        this.scope =
            kotlinx.coroutines.CoroutineScope(ioContext + PusherExceptionHandler(CoroutineExceptionHandler) + job)
    }

    private fun subscribePresenceChannel(channelName: String) {
        // A null result means the client knows no channel by that name, and only then is it
        // subscribed. An existing channel is left as it is, whatever its isSubscribed state.
        val presenceChannel = pusher.getPresenceChannel(channelName)
        if (presenceChannel == null) {
            pusher.subscribePresence(channelName, presenceListener, *presenceEvents)
        } else {
            Timber.d("presenceChannel $channelName isSubscribed? ${presenceChannel.isSubscribed}")
        }
    }

    private fun subscribePrivateChannel(channelName: String) {
        val privateChannel = pusher.getPrivateChannel(channelName)
        if (privateChannel == null) {
            pusher.subscribePrivate(channelName, privateListener, *privateEvents)
        } else {
            Timber.d("privateChannel $channelName isSubscribed? ${privateChannel.isSubscribed}")
        }
    }

    fun onConnected() {
        Timber.i("Pusher Connected. Next: authenticate and subscribe to private and presence channels")
        scope.launch {
            // With no cached chat, nothing is subscribed and the channel names keep their previous
            // values.
            chatRepository.getChat(DataSource.CACHE)?.let {
                presenceChannelName = it.pusherPresence
                privateChannelName = it.pusherPrivate

                subscribePresenceChannel(presenceChannelName)
                subscribePrivateChannel(privateChannelName)
            }
        }
    }

    /**
     * Clearing all three failure records stops reauthIfNeeded from acting until a new failure, and
     * the empty names make isPresenceChannelSubscribed return false.
     */
    fun reset() {
        pusher.disconnect()
        presenceChannelName = ""
        privateChannelName = ""
        pusherAuthorizer.clearFailedAuth()
        presenceListener.authFailed = false
        privateListener.authFailed = false
    }

    fun reauthIfNeeded() {
        // The authorizer's record is cleared only by reset, so after one authorization failure
        // every later call acts again until reset. The listener flags also clear once their
        // listener handles an event.
        if (pusherAuthorizer.hasFailedAuth() ||
            presenceListener.authFailed ||
            privateListener.authFailed
        ) {
            Timber.d("Re-Auth Pusher due to auth error")

            if (isConnected()) {
                scope.launch {
                    chatRepository.getChat(DataSource.CACHE)?.let {
                        presenceChannelName = it.pusherPresence
                        privateChannelName = it.pusherPrivate

                        subscribePresenceChannel(presenceChannelName)
                        subscribePrivateChannel(privateChannelName)
                    }
                }
            } else {
                // While not connected, subscription happens later through onConnected, once the
                // listener sees CONNECTED.
                pusher.connect(connectionListener, ConnectionState.ALL)
            }
        }
    }

    fun isConnected() = pusher.connection.state == ConnectionState.CONNECTED

    fun connect() {
        // ConnectionState.ALL makes the listener receive every state change.
        pusher.connect(connectionListener, ConnectionState.ALL)
    }

    /**
     * The presence channel named by presenceChannelName must already be subscribed, which
     * isPresenceChannelSubscribed checks. The trigger runs inside triggerThrottler.throttle, built
     * with 100L unless another Throttler is passed.
     */
    fun sendCustomerTyping(customer: UserApi, isTyping: Boolean) {
        triggerThrottler.throttle {
            val channel = pusher.getPresenceChannel(presenceChannelName)
            val wrapper = RealTimeEventWithUserApiWrapper(
                user = RealTimeEventUserWrapper(customer)
            )
            // When isTyping is true it sends USER_TYPING, and when false it sends
            // USER_STOPPED_TYPING. Both carry the customer as the user in the JSON payload.
            channel.trigger(
                (if (isTyping) EventType.USER_TYPING else EventType.USER_STOPPED_TYPING).eventName,
                (parser as MoshiJsonConverter.TypedAdapter<RealTimeEventWithUserApiWrapper>).toJson(wrapper)
            )
        }
    }

    fun isPresenceChannelSubscribed(): Boolean {
        // An empty name returns false without querying the client; otherwise the channel must
        // exist, it must be subscribed and the connection must be up.
        val isSubscribed = if (presenceChannelName.length > 0) {
            pusher.getPresenceChannel(presenceChannelName) != null &&
                pusher.getPresenceChannel(presenceChannelName).isSubscribed &&
                isConnected()
        } else {
            false
        }

        return isSubscribed
    }
}
