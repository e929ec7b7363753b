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
import kotlinx.coroutines.B
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.M
import kotlinx.coroutines.g0
import kotlinx.coroutines.launch

/**
 * Subscribes to the cached chat's presence and private channels once connected, resubscribes after
 * auth failures and sends typing events.
 */
internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PresenceChannelListener,
    private val privateListener: PrivateChannelListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: g.f.a.b,
    parser: ApiProvider,
    ioContext: kotlin.w.f_2 = M.b(),
    job: g0 = kotlinx.coroutines.e_2.a(null, 1, null),
    private val triggerThrottler: Throttler = Throttler(100L)
) {

    private val parser: ApiService<RealTimeEventWithUserApiWrapper>
    private val scope: B
    /**
     * Empty until a cached chat supplies a name; reset empties it again.
     */
    var presenceChannelName = ""
    private var privateChannelName = ""
    /**
     * Chat content events are bound on the private channel, and typing and agent events on the
     * presence channel.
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
        this.scope =
            androidx.constraintlayout.motion.widget.a.a(ioContext + PusherExceptionHandler(CoroutineExceptionHandler) + job)
    }

    private fun subscribePresenceChannel(channelName: String) {
        val presenceChannel = pusher.d(channelName)
        // Subscribe only when the client has no channel under this name, so a repeat call does not
        // subscribe twice.
        if (presenceChannel == null) {
            pusher.f(channelName, presenceListener, *presenceEvents)
        } else {
            n.a.a.a("presenceChannel $channelName isSubscribed? ${presenceChannel.g()}")
        }
    }

    private fun subscribePrivateChannel(channelName: String) {
        val privateChannel = pusher.e(channelName)
        if (privateChannel == null) {
            pusher.g(channelName, privateListener, *privateEvents)
        } else {
            n.a.a.a("privateChannel $channelName isSubscribed? ${privateChannel.g()}")
        }
    }

    fun onConnected() {
        n.a.a.f("Pusher Connected. Next: authenticate and subscribe to private and presence channels")
        // Names come from the cached chat; with no cached chat nothing is subscribed and the old
        // names stay.
        scope.launch {
            chatRepository.getChat(DataSource.CACHE)?.let {
                presenceChannelName = it.pusherPresence
                privateChannelName = it.pusherPrivate

                subscribePresenceChannel(presenceChannelName)
                subscribePrivateChannel(privateChannelName)
            }
        }
    }

    /**
     * Clears every failure flag, so reauthIfNeeded does nothing until a new failure is recorded.
     */
    fun reset() {
        pusher.b()
        presenceChannelName = ""
        privateChannelName = ""
        pusherAuthorizer.clearFailedAuth()
        presenceListener.authFailed = false
        privateListener.authFailed = false
    }

    /**
     * Any failure from the authorizer or either listener triggers it. These flags are not cleared
     * here.
     */
    fun reauthIfNeeded() {
        if (pusherAuthorizer.hasFailedAuth() ||
            presenceListener.authFailed ||
            privateListener.authFailed
        ) {
            n.a.a.a("Re-Auth Pusher due to auth error")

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
                // When not connected, reconnecting leads to onConnected through the connection
                // listener, which subscribes.
                pusher.a(connectionListener, g.f.a.d.b.ALL)
            }
        }
    }

    /**
     * Throws ClassCastException if pusher.c() is not a g.f.a.d.e.b.
     */
    private fun isConnected() = (pusher.c() as g.f.a.d.e.b).n() == g.f.a.d.b.CONNECTED

    fun connect() {
        pusher.a(connectionListener, g.f.a.d.b.ALL)
    }

    fun sendTypingEvent(customer: UserApi, isTyping: Boolean) {
        triggerThrottler.throttle {
            // Before onConnected sets the name, this looks up an empty name.
            val channel = pusher.d(presenceChannelName)
            val wrapper = RealTimeEventWithUserApiWrapper(
                user = RealTimeEventUserWrapper(customer)
            )
            // Serialising needs the parser to be a MoshiJsonConverter.TypedAdapter, and any other
            // ApiService throws ClassCastException.
            channel.n(
                (if (isTyping) EventType.USER_TYPING else EventType.USER_STOPPED_TYPING).eventName,
                (parser as MoshiJsonConverter.TypedAdapter<RealTimeEventWithUserApiWrapper>).toJson(wrapper)
            )
        }
    }

    fun isPresenceChannelSubscribed(): Boolean {
        // An empty name returns false without querying the client; otherwise the channel must
        // exist, g() must be true and the connection must be up.
        val isSubscribed = if (presenceChannelName.length > 0) {
            pusher.d(presenceChannelName) != null &&
                pusher.d(presenceChannelName).g() &&
                isConnected()
        } else {
            false
        }

        return isSubscribed
    }
}
