// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport;

/** Sends events of one kind; this stand-in drops them. */
public interface Transport<T> {
    void send(Event<T> event);
}
