/*
 * Builds one ChatEventApi from a caller-supplied body and hands it to
 * ChatEventRepository.saveEvent; the class keeps no state beyond its two collaborators.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class AddLineItemUseCase(
    private val chatIdGenerator: ChatTokenProvider,
    private val chatEventRepository: ChatEventRepository
) {

    /**
     * Saves a received line item event with the given [body], authored by the system user.
     */
    suspend fun addLineItem(body: String) {
        // The status goes beside the event rather than inside it: RECEIVED here, unlike the
        // TO_UPLOAD status that SendAttachmentUseCase passes to addNewEvent.
        chatEventRepository.saveEvent(
            ChatEventApi(
                id = chatIdGenerator.getToken(),
                type = ChatEventType.lineItem,
                body = body,
                author = DefaultUsers.SYSTEM_AUTHOR_API
            ),
            ChatEventStatus.RECEIVED
        )
    }
}
