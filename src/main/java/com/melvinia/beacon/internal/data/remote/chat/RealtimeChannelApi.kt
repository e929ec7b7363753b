package com.melvinia.beacon.internal.data.remote.chat

/**
 * The API's answer for one channel the Pusher client asked to join.
 */
data class RealtimeChannelApi(
    val status: Int,
    val data: RealtimeChannelDataApi
)
