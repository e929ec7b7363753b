/*
 * Wraps each value in a new Event before storing it in a MutableLiveData, so each observer reads
 * the content once.
 */
package com.melvinia.beacon.core.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class EventLiveData<T> {
    private final MutableLiveData<Event<T>> eventData = new MutableLiveData<>();

    public final LiveData<Event<T>> getLiveData() {
        return this.eventData;
    }

    public final void postEvent(T event) {
        // postValue may be called from any thread; setEvent's setValue must be called on the main
        // thread.
        this.eventData.postValue(new Event<>(event));
    }

    public final void setEvent(T event) {
        this.eventData.setValue(new Event<>(event));
    }
}
