package com.dorderio.app;

import io.sentry.SentryOptions;
import io.sentry.i6_2;

public final class SentryBeforeSendCallback implements SentryOptions.d_2 {
    public SentryBeforeSendCallback() {
    }

    public SentryBeforeSendCallback(int i) {
    }

    /**
     * Always returns the same event, so no event is dropped here. Any change processSentryEvent
     * makes has to be made on this object.
     */
    @Override // io.sentry.SentryOptions.d_2
    public final i6_2 a(i6_2 event, io.sentry.j0_2 hint) {
        Dorderio.processSentryEvent(event, hint);
        return event;
    }
}
