/*
 * Describes the states a legacy view can be in; an error state carries its exception.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.BeaconException
import timber.log.Timber

interface ViewState {
    object Idle : ViewState
    object Loading : ViewState
    object Ready : ViewState
    object Hidden : ViewState

    open class ErrorState(
        val exception: Throwable
    ) : ViewState {
        init {
            // Each error state logs its exception at debug level when created.
            Timber.d(exception)
        }

        val isBeaconException: Boolean
            get() = exception is BeaconException
    }

    class FatalErrorState(error: Throwable) : ErrorState(error)
}
