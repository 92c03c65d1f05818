/*
 * Stateless supplier returning the result of SessionListener.logAccountHoldRestored() each time it
 * is invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class SessionListenerFSupplier implements Function0 {
    public SessionListenerFSupplier() {
    }

    public SessionListenerFSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return SessionListener.logAccountHoldRestored();
    }}
