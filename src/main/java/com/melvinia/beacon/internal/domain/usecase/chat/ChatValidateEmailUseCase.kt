/*
 * Validates an email entered in chat; a valid address is stored and then sent into the chat with
 * LOCAL_ONLY status before Valid is returned, while an invalid one stores and sends nothing.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

internal class ChatValidateEmailUseCase(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: SendChatMessageUseCase
) {
    suspend operator fun invoke(email: String): ValidationResult {
        return if (com.bravirio.de.utils.Helpers.isValidEmail(email)) {
            beaconDatastore.setEmail(email)
            sendChatMessageUseCase(email, ChatEventStatus.LOCAL_ONLY)
            ValidationResult.Valid
        } else {
            ValidationResult.Invalid
        }
    }

    sealed class ValidationResult {
        object Invalid : ValidationResult()
        object Valid : ValidationResult()
    }
}
