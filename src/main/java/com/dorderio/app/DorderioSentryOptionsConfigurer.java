package com.dorderio.app;

import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.Sentry;

/**
 * The options passed in must be SentryAndroidOptions, otherwise the cast throws before
 * Dorderio.applySentryOptions runs.
 */
public final class DorderioSentryOptionsConfigurer implements Sentry.OptionsConfiguration {
    public DorderioSentryOptionsConfigurer() {}

    @Override // Sentry.OptionsConfiguration
    public final void configure(SentryOptions sentryOptions) {
        Dorderio.applySentryOptions((SentryAndroidOptions) sentryOptions);
    }

    public DorderioSentryOptionsConfigurer(int i) {}
}
