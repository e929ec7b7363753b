package com.melvinia.beacon.core.livedata;

/**
 * Null content and an already consumed event both return null, so callers can't tell them apart.
 */
public class Event<T> {
    private boolean consumed;
    private final T content;

    public Event(T content) {
        this.content = content;
    }

    // Hands out the content only once; later calls return null.
    public final T getContentIfNotHandled() {
        boolean alreadyConsumed = this.consumed;
        Object result = null;
        if (!alreadyConsumed) {
            this.consumed = true;
            result = this.content;
        }
        return (T) result;
    }
}
