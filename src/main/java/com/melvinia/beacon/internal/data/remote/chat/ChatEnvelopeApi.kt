package com.melvinia.beacon.internal.data.remote.chat

/**
 * A chat as the API sends it: its participants, the Pusher channels it talks on and whether it
 * has ended.
 */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi? = null,
    val pusherPresence: String,
    val pusherPrivate: String,
    val ended: Boolean = false
)
