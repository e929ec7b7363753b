/*
 * Hands out a new random UUID string on every getToken call.
 */
package com.melvinia.beacon.chat.local

import java.util.UUID

internal class UuidChatIdGenerator : ChatTokenProvider {
    override fun getToken(): String = UUID.randomUUID().toString()
}
