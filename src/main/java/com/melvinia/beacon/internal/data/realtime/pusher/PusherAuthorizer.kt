/*
 * Supplies Pusher with auth tokens for private and presence channels by calling PusherAuthUseCase,
 * and remembers which channels failed. PusherService reads hasFailedAuth to decide on
 * re-authentication and calls clearFailedAuth from reset.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.chat.realtime.usecase.PusherAuthUseCase
import com.melvinia.beacon.chat.realtime.usecase.PusherAuthUseCase.PusherAuthResult
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.ChannelAuthorizer
import timber.log.Timber

internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: PusherAuthUseCase
) : ChannelAuthorizer {
    /**
     * Holds channel names that failed to authorize; duplicates are kept, and entries are removed
     * only by clearFailedAuth.
     */
    private val failedAuthTokens = ArrayList<String>()

    @Throws(AuthorizationFailureException::class)
    override fun authorize(channelName: String?, socketId: String?): String {
        return when (
            val authResult =
                realtimeAuthBlockingUseCase.authenticate(channelName, socketId)
        ) {
            is PusherAuthResult.Success -> {
                authResult.token
            }

            is PusherAuthResult.Error -> {
                // A null or empty channel name is not recorded, so hasFailedAuth stays false for
                // that failure even though the exception is still thrown.
                if (!channelName.isNullOrEmpty()) {
                    val message = "failed to get authToken for $channelName"
                    Timber.i(message)
                    failedAuthTokens.add(channelName)
                }

                throw AuthorizationFailureException(authResult.message)
            }
        }
    }

    fun hasFailedAuth(): Boolean {
        return failedAuthTokens.isNotEmpty()
    }

    fun clearFailedAuth() {
        failedAuthTokens.clear()
    }
}
