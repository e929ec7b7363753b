/*
 * Sends a batch of timeline events to the server as one chat and returns the server's envelope.
 * The chat's subject is the body of the stored subject event, and its id is a token from the
 * provider.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatEventRepository
import com.melvinia.beacon.chat.local.ChatTokenProvider
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class SendChatToServerUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatIdGenerator: ChatTokenProvider,
    private val eventRepository: ChatEventRepository
) {

    suspend operator fun invoke(events: List<TimelineEvent>, attachmentCollectionId: String?) : ChatEnvelopeApi {
        val subjectEvent = eventRepository.getSubjectEvent()
        // With no subject event, or one with a null body, the chat is sent with an empty subject.
        val subject = subjectEvent?.body ?: ""
        val id = chatIdGenerator.getToken()
        return chatApiClient.sendChat(id, subject, events,
            attachmentCollectionId = attachmentCollectionId
        )
    }
}
