/*
 * doNothing has an empty body, so calling it has no effect.
 */
package com.dorderio.app.network;

public final class NoOpHelper {
    public static void doNothing() {

    }
}
