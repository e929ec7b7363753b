/*
 * Removes one locally stored chat event by its id through the event repository.
 */
package com.melvinia.beacon.chat.realtime.usecase

import com.melvinia.beacon.chat.local.ChatEventRepository

internal class RemoveEventUseCase(
    private val eventRepository: ChatEventRepository
) {

    suspend operator fun invoke(eventId: String) {
        eventRepository.deleteEvent(eventId)
    }
}
