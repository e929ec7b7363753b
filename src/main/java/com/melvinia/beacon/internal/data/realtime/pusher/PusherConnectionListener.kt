package com.melvinia.beacon.internal.data.realtime.pusher

internal class PusherConnectionListener(
    private val service: PusherService
) : g.f.a.d.a {

    override fun a(connectionStateChange: g.f.a.d.c_2) {
        n.a.a.a("State changed to " + connectionStateChange.a() + " from " + connectionStateChange.b())

        // Only CONNECTED triggers work, subscribing through PusherService.onConnected; every other
        // state is only logged.
        when (connectionStateChange.a()) {
            g.f.a.d.b.CONNECTED -> {
                service.onConnected()
            }
            g.f.a.d.b.DISCONNECTED -> {
                n.a.a.a("Pusher Disconnected")
            }
            else -> {
                n.a.a.a("Pusher IN_FLIGHT")
            }
        }
    }

    /**
     * Errors are only logged; no reconnect is attempted here.
     */
    override fun b(message: String?, code: String?, e: Exception?) {
        n.a.a.j(e, "There was a problem connecting! $code : $message")
    }
}
