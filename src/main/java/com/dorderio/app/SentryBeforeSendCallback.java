/*
 * Sentry before-send hook that passes each event and hint to Dorderio.processSentryEvent and then
 * returns the same event object, so this hook itself drops no event.
 */
package com.dorderio.app;

import io.sentry.SentryOptions;
import io.sentry.SentryEvent;

public final class SentryBeforeSendCallback implements SentryOptions.BeforeSendCallback {
    public SentryBeforeSendCallback() {
    }

    public SentryBeforeSendCallback(int i) {
    }

    @Override // io.sentry.SentryOptions.BeforeSendCallback
    public final SentryEvent execute(SentryEvent event, io.sentry.Hint hint) {
        Dorderio.processSentryEvent(event, hint);
        return event;
    }
}
