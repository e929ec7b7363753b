/*
 * Forwards actions to a reducer and mirrors the reducer's state and event streams into its own
 * MediatorLiveData for the view.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.livedata.Event

internal class ReducerViewModel(
    private val reducer: LegacyActionHandler
) : LegacyMviViewModel() {

    private val viewStates = MediatorLiveData<ViewState>()
    private val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    override val events: MediatorLiveData<Event<ViewEvent>>
        get() = viewEvents

    override val viewState: MediatorLiveData<ViewState>
        get() = viewStates

    init {
        // Seeding Idle keeps the non-null assertion in dispatch from failing before the reducer
        // emits.
        viewStates.value = ViewState.Idle

        (reducer as BaseBeaconViewStateReducer).let {
            // Sources only feed while these mediators are observed; an error state wrapping a
            // BeaconException is thrown from the observer instead of being stored.
            viewStates.addSource(it.getViewStates()) { viewState ->
                if (viewState is ViewState.ErrorState && viewState.isBeaconException) throw viewState.exception
                viewStates.value = viewState
            }

            viewEvents.addSource(it.getViewEvents().liveData) { event ->
                events.value = event
            }
        }
    }

    override fun bindView(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    override fun dispatch(action: ViewAction) {
        reducer.handleAction(action, viewStates.value!!)
    }
}
