// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport.runtime;

/** Where a factory's events would go. */
public interface Destination {
    String getName();
}
