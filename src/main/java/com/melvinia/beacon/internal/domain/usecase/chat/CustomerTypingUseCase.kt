/*
 * Sends the customer's typing state over the realtime connection, and only while it is connected,
 * so updates made while disconnected are not sent.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.chat.local.ChatRepository
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class CustomerTypingUseCase(
    private val chatRepository: ChatRepository,
    private val pusherService: PusherService
) {

    suspend operator fun invoke(isTyping: Boolean) {
        if (pusherService.isConnected()) {
            val customer = chatRepository.getCustomerAsUserApi()
            pusherService.sendCustomerTyping(customer, isTyping)
        }
    }
}
