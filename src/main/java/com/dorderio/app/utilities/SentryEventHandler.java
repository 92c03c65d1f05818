/*
 * Sentry scope callback that passes the IScope given to run straight to UtilsKt.handleSentryEvent;
 * it holds no state.
 */
package com.dorderio.app.utilities;

import io.sentry.ScopeCallback;
import io.sentry.IScope;

public final class SentryEventHandler implements ScopeCallback {
    public SentryEventHandler() {
    }

    public SentryEventHandler(int i) {
    }

    @Override
    public final void run(IScope event) {
        UtilsKt.handleSentryEvent(event);
    }}
