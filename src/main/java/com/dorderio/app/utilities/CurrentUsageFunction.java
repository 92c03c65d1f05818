package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that returns the current usage value each time it is invoked.
 */
public final class CurrentUsageFunction implements ViewProvider {
    public CurrentUsageFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.currentUsage();
    }

    public CurrentUsageFunction(int i) {
    }
}
