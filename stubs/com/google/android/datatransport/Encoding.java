// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport;

/** The name of the format an event payload is encoded in (e.g. "proto"). */
public final class Encoding {
    private final String name;

    private Encoding(String name) {
        if (name == null) throw new NullPointerException("name is null");
        this.name = name;
    }

    public static Encoding of(String name) {
        return new Encoding(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Encoding{name=\"" + name + "\"}";
    }
}
