/*
 * Reports whether chat can reach an agent: true only when chat is enabled in config and the remote
 * agent list is non-empty.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

class ChatAgentAvailabilityUseCase(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatApiClient
) {
    suspend operator fun invoke(): Boolean {
        return if (datastore.config.messaging.chatEnabled) {
            // Any failure of the remote call counts as unavailable and yields false instead of
            // throwing.
            runCatching { chatApiClient.getAvailableAgents().isNotEmpty() }.getOrDefault(false)
        } else {
            false
        }
    }
}
