// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport;

/** One log event and its payload. */
public final class Event<T> {
    private final T payload;

    private Event(T payload) {
        this.payload = payload;
    }

    public static <T> Event<T> ofData(T payload) {
        return new Event<>(payload);
    }

    public T getPayload() {
        return payload;
    }
}
