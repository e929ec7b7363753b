package com.melvinia.beacon

/**
 * A misuse of the SDK by the host app (for example no beacon id); view models rethrow it.
 */
class BeaconException(message: String) : Exception(message)
