package com.melvinia.beacon.core.livedata

import androidx.lifecycle.Observer

/**
 * Observer that passes an [Event]'s content to [onEventUnhandledContent] only if it has not been handled yet.
 */
internal class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    /**
     * A null event is ignored, as is one whose content was already taken, so the callback runs at
     * most once per event.
     */
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let {
            onEventUnhandledContent(it)
        }
    }
}
