/*
 * Gets a realtime channel auth token. authenticate checks both inputs, calls
 * chatApiClient.authenticateChannel and passes the response map to parseChannelData.
 * parseChannelData checks the first entry's status and serializes its data to the JSON string that
 * becomes the token. Any thrown error is returned as PusherAuthResult.Error instead of
 * propagating.
 */
package com.melvinia.beacon.chat.realtime.usecase

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelApi
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelDataApi
import com.melvinia.beacon.network.ApiProvider
import com.melvinia.beacon.network.config.MoshiJsonConverter

internal class PusherAuthUseCase(
    private val chatApiClient: ChatApiClient,
    private val parser: ApiProvider
) {

    private fun parseChannelData(data: Map<String, RealtimeChannelApi>): String {
        // Only the first entry is read. An empty map makes first() throw, and authenticate turns
        // that into an Error.
        val channel = data.values.first()

        // Any status other than 200, such as 403, throws with that code in the message.
        if (channel.status != 200) {
            throw Throwable(
                "Channel subscription failed with error code: ${channel.status}"
            )
        }

        val realtimeChannelData = channel.data

        val adapter =
            MoshiJsonConverter.createService(RealtimeChannelDataApi::class.java)

        return adapter.toJson(realtimeChannelData)
    }

    @Suppress("TooGenericExceptionCaught")
    fun authenticate(channelName: String?, socketId: String?): PusherAuthResult {
        // An empty or null input returns an Error before any network call, and channelName is
        // checked first.
        if (channelName.isNullOrEmpty()) {
            return PusherAuthResult.Error(
                message = "Pusher Auth API not called: \"channelName\" is empty/null"
            )
        }
        if (socketId.isNullOrEmpty()) {
            return PusherAuthResult.Error(
                message = "Pusher Auth API not called: \"socketId\" is empty/null"
            )
        }

        return try {
            val authToken = parseChannelData(
                chatApiClient.authenticateChannel(socketId, channelName)
            )

            PusherAuthResult.Success(
                token = authToken
            )
        } catch (e: Throwable) {
            PusherAuthResult.Error(
                message = "Failed to retrieve Authentication token from Help Scout API: ${e.message}"
            )
        }
    }

    sealed class PusherAuthResult {
        data class Error(val message: String) : PusherAuthResult()
        data class Success(val token: String) : PusherAuthResult()
    }
}
