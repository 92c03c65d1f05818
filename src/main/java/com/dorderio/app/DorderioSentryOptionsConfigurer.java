package com.dorderio.app;

import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.w4_2;

/**
 * The options passed in must be SentryAndroidOptions, otherwise the cast throws before
 * Dorderio.applySentryOptions runs.
 */
public final class DorderioSentryOptionsConfigurer implements w4_2.a_2 {
    public DorderioSentryOptionsConfigurer() {}

    @Override // w4_2.a_2
    public final void a(SentryOptions sentryOptions) {
        Dorderio.applySentryOptions((SentryAndroidOptions) sentryOptions);
    }

    public DorderioSentryOptionsConfigurer(int i) {}
}
