/*
 * Abstract contract for screen ViewModels: the screen sends ViewActions to dispatch, renders
 * viewState, and reacts to ViewEvents that arrive wrapped in Event through events.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.melvinia.beacon.core.livedata.Event

/**
 * A ViewModel for displaying data and dispatching actions
 */
abstract class LegacyMviViewModel : ViewModel() {

    abstract fun dispatch(action: ViewAction)

    abstract val viewState: LiveData<ViewState>

    abstract val events: LiveData<Event<ViewEvent>>

    /**
     * CustomNavigateActivity calls this before it observes viewState and before its first
     * dispatch.
     */
    abstract fun bindView(lifecycleOwner: LifecycleOwner)
}
