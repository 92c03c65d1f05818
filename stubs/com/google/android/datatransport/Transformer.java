// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport;

/** Turns an event's payload into the form it is sent in. */
public interface Transformer<T, U> {
    U apply(T input);
}
