/*
 * Holds view states in LiveData and view events in EventLiveData, exposing them for a view model
 * to observe.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.core.livedata.EventLiveData

abstract class BaseBeaconViewStateReducer : LegacyActionHandler, DefaultLifecycleObserver {

    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = EventLiveData<ViewEvent>()

    fun getViewStates(): LiveData<ViewState> = viewStates
    fun getViewEvents(): EventLiveData<ViewEvent> = viewEvents

    internal fun postViewEvent(viewEvent: ViewEvent) = viewEvents.postEvent(viewEvent)
    /**
     * postValue works from any thread and delivers later on the main thread; setValue below must
     * run on the main thread.
     */
    fun postViewState(viewState: ViewState) = viewStates.postValue(viewState)

    fun sendViewEvent(viewEvent: ViewEvent) = viewEvents.setEvent(viewEvent)
    fun setViewState(viewState: ViewState) = viewStates.setValue(viewState)
    /**
     * Before any state is set, reports Idle instead of null.
     */
    fun getViewState(): ViewState = viewStates.value ?: ViewState.Idle
}
