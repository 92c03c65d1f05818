package com.dorderio.app;

import io.sentry.y3_2;

/**
 * Passes the Sentry scope to Dorderio.addSentryScopeTags; the int constructor behaves the same as
 * the no-arg one.
 */
public final class DorderioSentryEventHandler implements y3_2 {
    public DorderioSentryEventHandler() {}

    @Override // y3_2
    public final void a(io.sentry.z0_2 scope) {
        Dorderio.addSentryScopeTags(scope);
    }

    public DorderioSentryEventHandler(int i) {}
}
