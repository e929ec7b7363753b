/*
 * Base reducer holding the latest view state in a MediatorLiveData and one-shot events in
 * EventLiveData. Subclasses implement reduce and publish results with postState and postEvent, or
 * with the suspending variants from coroutines; ViewStateHolder mirrors both streams.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.core.livedata.Event
import com.melvinia.beacon.core.livedata.EventLiveData
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

abstract class BaseViewStateReducer<ViewAction : Any, ViewState : Any, ViewEvent : Any> :
    ViewStateHandler<ViewAction, ViewState, ViewEvent>, DefaultLifecycleObserver {

    private val viewStates = MediatorLiveData<ViewState>()
    private val viewEvents = EventLiveData<ViewEvent>()

    suspend fun postEventAsync(event: ViewEvent, context: CoroutineContext) {
        withContext(context) {
            handleEffect(event)
        }
    }

    /**
     * renderState assigns LiveData's value, which must happen on the main thread, so callers
     * running off it should pass a main-thread dispatcher as context.
     */
    suspend fun postStateAsync(viewState: ViewState, context: CoroutineContext) {
        withContext(context) {
            renderState(viewState)
        }
    }

    abstract val initialState: ViewState

    abstract fun reduce(action: ViewAction, previousState: ViewState)

    /**
     * Before the first state, this reads initialState anew each time.
     */
    val currentState: ViewState
        get() = viewStates.value ?: initialState

    fun postState(viewState: ViewState) {
        renderState(viewState)
    }

    fun postEvent(viewEvent: ViewEvent) {
        handleEffect(viewEvent)
    }

    override fun handleEffect(viewEvent: ViewEvent) {
        viewEvents.setEvent(viewEvent)
    }

    override fun renderState(viewState: ViewState) {
        // Every assignment emits, even an equal state; ViewStateHolder drops repeats with
        // distinctUntilChanged.
        viewStates.value = viewState
    }

    val events: LiveData<Event<ViewEvent>>
        get() = viewEvents.liveData
    val states: MediatorLiveData<ViewState>
        get() = viewStates
}
