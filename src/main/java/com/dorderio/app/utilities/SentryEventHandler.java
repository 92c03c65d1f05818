package com.dorderio.app.utilities;

import io.sentry.y3_2;
import io.sentry.z0_2;

/**
 * Sentry callback that hands each event to UtilsKt.handleSentryEvent.
 */
public final class SentryEventHandler implements y3_2 {
    public SentryEventHandler() {
    }

    public SentryEventHandler(int i) {
    }

    @Override
    public final void a(z0_2 event) {
        UtilsKt.handleSentryEvent(event);
    }}
