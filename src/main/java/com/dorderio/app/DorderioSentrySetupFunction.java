package com.dorderio.app;

import io.sentry.ScopeCallback;

/**
 * Passes the Sentry scope to Dorderio.applySentryScope; the int constructor behaves the same as
 * the no-arg one.
 */
public final class DorderioSentrySetupFunction implements ScopeCallback {
    public DorderioSentrySetupFunction() {}

    @Override // ScopeCallback
    public final void run(io.sentry.IScope scope) {
        Dorderio.applySentryScope(scope);
    }

    public DorderioSentrySetupFunction(int i) {}
}
