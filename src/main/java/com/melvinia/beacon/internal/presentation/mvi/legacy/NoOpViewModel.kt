/*
 * Satisfies the legacy view model contract while doing nothing: its state and event LiveData have
 * no sources and no value, and bound views and dispatched actions are ignored.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.livedata.Event

internal class NoOpViewModel : LegacyMviViewModel() {

    private val viewStates = MediatorLiveData<ViewState>()
    private val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    override val events: MediatorLiveData<Event<ViewEvent>>
        get() = viewEvents

    override fun bindView(lifecycleOwner: LifecycleOwner) {
        // noop
    }

    override fun dispatch(action: ViewAction) {
        // noop
    }

    override val viewState: MediatorLiveData<ViewState>
        get() = viewStates
}
