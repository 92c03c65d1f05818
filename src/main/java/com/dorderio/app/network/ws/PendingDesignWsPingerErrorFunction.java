/*
 * Adapts a Kotlin one-argument function to PendingDesignWsPinger.onPingError: it casts the
 * incoming object to a Throwable and returns that call's result.
 */
package com.dorderio.app.network.ws;

import kotlin.jvm.functions.Function1;

public final class PendingDesignWsPingerErrorFunction implements Function1 {
    public PendingDesignWsPingerErrorFunction() {
    }

    public PendingDesignWsPingerErrorFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object th) {
        return PendingDesignWsPinger.onPingError((Throwable) th);
    }
}
