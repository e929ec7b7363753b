package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.core.livedata.Event

class ViewStateHolder<ViewAction : Any, ViewState : Any, ViewEvent : Any>(
    viewName: String,
    private val reducer: BaseViewStateReducer<ViewAction, ViewState, ViewEvent>
) : MviViewModel<ViewAction, ViewState, ViewEvent>() {

    val viewStates = MediatorLiveData<ViewState>()
    val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    init {
        // The seed lets dispatchAction's !! hold before the reducer emits.
        viewStates.value = reducer.initialState

        // Consecutive states that are equal are dropped, so render skips repeats.
        viewStates.addSource(reducer.states.distinctUntilChanged()) {
            viewStates.value = it
        }

        // An error event that is still loading is rethrown instead of being forwarded
        viewEvents.addSource(reducer.events) {
            if (it is MviErrorInfo) {
                if (it.isLoading) {
                    throw it.error
                }
            }
            // Every event that is not rethrown above is forwarded unchanged, including errors that
            // are not loading.
            viewEvents.value = it
        }
    }

    fun dispatchAction(action: ViewAction) {
        val currentState = viewStates.value

        reducer.reduce(action, currentState!!)
    }

    /**
     * Registers the reducer as an observer of the owner's lifecycle.
     */
    fun bindLifecycle(owner: LifecycleOwner) {
        // The reducer then receives the owner's lifecycle callbacks.
        owner.lifecycle.addObserver(reducer)
    }
}
