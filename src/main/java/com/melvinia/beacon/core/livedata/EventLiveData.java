package com.melvinia.beacon.core.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.s;

/**
 * Each call wraps the value in a fresh Event, so every value is handed out once.
 */
public final class EventLiveData<T> {
    private final s<Event<T>> eventData = new s<>();

    public final LiveData<Event<T>> getLiveData() {
        return this.eventData;
    }

    public final void postEvent(T event) {
        this.eventData.k(new Event<>(event));
    }

    public final void setEvent(T event) {
        this.eventData.m(new Event<>(event));
    }
}
