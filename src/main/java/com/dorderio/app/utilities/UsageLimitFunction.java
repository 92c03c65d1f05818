package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that returns the usage limit each time it is invoked.
 */
public final class UsageLimitFunction implements ViewProvider {
    public UsageLimitFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.usageLimit();
    }

    public UsageLimitFunction(int i) {
    }
}
