package com.melvinia.beacon.internal.data.remote.chat

/**
 * Who wrote a chat event. The constants are the wire names.
 */
enum class AuthorType {
    agent,
    customer,
    system,
    bot
}
