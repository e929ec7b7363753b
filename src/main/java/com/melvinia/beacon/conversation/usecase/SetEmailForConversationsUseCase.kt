/*
 * Checks an email and, if it passes, stores it and returns previous messages. A blank email
 * returns Empty, one that Helpers.isValidEmail rejects returns InvalidEmail, and any other is
 * saved to the datastore before ShowPreviousMessagesUseCase is called with 1.
 */
package com.melvinia.beacon.conversation.usecase

import com.bravirio.de.utils.Helpers
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversation.usecase2.ShowPreviousMessagesUseCase
import com.melvinia.beacon.core.livedata.PreviousMessagesResult

internal class SetEmailForConversationsUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {

    suspend operator fun invoke(email: String): PreviousMessagesResult {
        return when {
            email.isBlank() -> PreviousMessagesResult.Empty
            !Helpers.isValidEmail(email) -> {
                PreviousMessagesResult.InvalidEmail
            }
            else -> {
                dataStore.setEmail(email)
                showPreviousMessagesUseCase.invoke(1)
            }
        }
    }
}
