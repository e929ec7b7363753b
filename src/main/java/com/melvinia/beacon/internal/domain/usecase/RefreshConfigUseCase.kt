/*
 * Loads the beacon configuration from the API and wraps it in Success. Otherwise it catches the
 * exception and returns it inside Error, so the caller can inspect the cause.
 */
package com.melvinia.beacon.internal.domain.usecase

import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.data.remote.BeaconApi

internal class RefreshConfigUseCase(private val beaconRepository: BeaconApi) {

    sealed class Result {
        data class Success(val beaconConfig: BeaconConfigApi) : Result()
        data class Error(val exception: Exception) : Result()
    }

    suspend operator fun invoke(): Result {
        return try {
            Result.Success(beaconRepository.getBeaconConfig())
        } catch (exception: Exception) {
            Result.Error(exception)
        }
    }
}
