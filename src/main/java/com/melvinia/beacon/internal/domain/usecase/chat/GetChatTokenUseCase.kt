/*
 * Returns a chat token from the API client: one tied to the stored user's name when logged in, an
 * anonymous one otherwise.
 */
package com.melvinia.beacon.internal.domain.usecase.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient

internal class GetChatTokenUseCase(
    private val beaconApiClient: ApiClient,
    private val beaconDatastore: BeaconDatastore
) {
    suspend operator fun invoke(): String? {
        return if (beaconDatastore.isUserLoggedIn()) {
            // The user is read only on the logged-in branch.
            val user = beaconDatastore.user.name
            beaconApiClient.getChatToken(user)
        } else {
            beaconApiClient.anonymousChatToken()
        }
    }
}
