package com.melvinia.beacon.internal.data.remote.chat

import com.squareup.moshi.Json

/**
 * The Pusher channel authorisation, serialised as the Pusher client expects it.
 */
data class RealtimeChannelDataApi(
    val auth: String,
    @Json(name = "channel_data") val channelData: String? = null
)
