/*
 * Base for reducers that keep the latest view state in LiveData and deliver one-shot events
 * through EventLiveData. A subclass implements reduce to compute the next state from an action and
 * publishes it with postState or postEvent, which route through renderState and handleEffect.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.core.livedata.Event
import com.melvinia.beacon.core.livedata.EventLiveData

abstract class BaseCustomViewStateReducer<ViewAction, ViewState : Any, ViewEvent : Any> : ViewStateHandler<ViewAction, ViewState, ViewEvent>, DefaultLifecycleObserver {

    private val viewStates: MutableLiveData<ViewState> = MutableLiveData()
    private val viewEvents: EventLiveData<ViewEvent> = EventLiveData()

    abstract val initialState: ViewState

    abstract fun reduce(action: ViewAction, previousState: ViewState)

    fun postEvent(viewEvent: ViewEvent) {
        handleEffect(viewEvent)
    }

    fun postState(viewState: ViewState) {
        renderState(viewState)
    }

    override fun handleEffect(viewEvent: ViewEvent) {
        viewEvents.setEvent(viewEvent)
    }

    override fun renderState(viewState: ViewState) {
        // LiveData allows assigning value only on the main thread, so postState must be called
        // there.
        viewStates.value = viewState
    }

    /**
     * Before the first state, this reads initialState.
     */
    fun currentState(): ViewState = viewStates.value ?: initialState

    val events: LiveData<Event<ViewEvent>>
        get() = viewEvents.liveData
    val states: MutableLiveData<ViewState>
        get() = viewStates
}
