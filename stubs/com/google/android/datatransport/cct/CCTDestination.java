// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport.cct;

import com.google.android.datatransport.runtime.Destination;

/** The log service destination billing names; nothing is sent there from this stand-in. */
public final class CCTDestination implements Destination {
    public static final CCTDestination INSTANCE = new CCTDestination();

    private CCTDestination() {
    }

    @Override
    public String getName() {
        return "cct";
    }
}
