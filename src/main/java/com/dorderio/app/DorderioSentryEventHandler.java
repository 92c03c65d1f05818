package com.dorderio.app;

import io.sentry.ScopeCallback;

/**
 * Passes the Sentry scope to Dorderio.addSentryScopeTags; the int constructor behaves the same as
 * the no-arg one.
 */
public final class DorderioSentryEventHandler implements ScopeCallback {
    public DorderioSentryEventHandler() {}

    @Override // ScopeCallback
    public final void run(io.sentry.IScope scope) {
        Dorderio.addSentryScopeTags(scope);
    }

    public DorderioSentryEventHandler(int i) {}
}
