package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.core.livedata.Event
import com.melvinia.beacon.core.livedata.EventLiveData
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer

abstract class BaseCustomViewStateReducer<ViewAction, ViewState : Any, ViewEvent : Any> : ViewStateHandler<ViewAction, ViewState, ViewEvent>, DefaultLifecycleObserver {

    /**
     * setValue-based; renderState and handleEvent must run on the main thread.
     */
    private val viewStates: MutableLiveData<ViewState> = MutableLiveData()
    private val viewEvents: EventLiveData<ViewEvent> = EventLiveData()

    fun ViewEvent.postEvent() {
        handleEvent(this)
    }

    fun ViewState.postState() {
        renderState(this)
    }

    override fun handleEvent(viewEvent: ViewEvent) {
        viewEvents.setEvent(viewEvent)
    }

    override fun renderState(viewState: ViewState) {
        viewStates.value = viewState
    }

    /**
     * Only a ChatHeaderReducer may reach this fallback; any other subclass throws
     * ClassCastException before its first state.
     */
    fun currentState(): ViewState = viewStates.value ?: (this as ChatHeaderReducer).initialState as ViewState

    val events: LiveData<Event<ViewEvent>>
        get() = viewEvents.liveData
    /**
     * Exposes the mutable LiveData itself, so writers can bypass renderState.
     */
    val states: MutableLiveData<ViewState>
        get() = viewStates
}
