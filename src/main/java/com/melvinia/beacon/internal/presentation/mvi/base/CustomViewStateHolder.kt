package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.livedata.Event

/**
 * View state holder without lifecycle binding; actions reach the reducer through [dispatchAction].
 */
class CustomViewStateHolder<ViewAction : Any, ViewState : Any, ViewEvent : Any>(
    val customViewName: String,
    val reducer: BaseCustomViewStateReducer<ViewAction, ViewState, ViewEvent>
) : MviStore<ViewAction, ViewState, ViewEvent>() {

    val viewStates = MediatorLiveData<ViewState>()
    val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    init {
        // Seeding a state here keeps the !! in dispatchAction from failing before the reducer
        // emits.
        viewStates.value = reducer.initialState

        viewStates.addSource(reducer.states) {
            viewStates.value = it
        }

        viewEvents.addSource(reducer.events) {
            viewEvents.value = it
        }
    }

    fun dispatchAction(action: ViewAction) {
        val currentState = reducer.states.value ?: viewStates.value

        // The reducer gets its own latest state, falling back to the holder's mirrored state.
        reducer.reduce(action, currentState!!)
    }
}
