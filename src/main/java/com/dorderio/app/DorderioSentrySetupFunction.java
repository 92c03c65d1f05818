package com.dorderio.app;

import io.sentry.y3_2;

/**
 * Passes the Sentry scope to Dorderio.applySentryScope; the int constructor behaves the same as
 * the no-arg one.
 */
public final class DorderioSentrySetupFunction implements y3_2 {
    public DorderioSentrySetupFunction() {}

    @Override // y3_2
    public final void a(io.sentry.z0_2 scope) {
        Dorderio.applySentryScope(scope);
    }

    public DorderioSentrySetupFunction(int i) {}
}
