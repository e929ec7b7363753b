package com.melvinia.beacon.internal.data.realtime

/**
 * Data of the private channel's message events: the id of the chat event to fetch.
 */
data class RealTimeEventIdWrapper(val id: String)
