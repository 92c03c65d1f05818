package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that returns the usage count each time it is invoked.
 */
public final class UsageCountFunction implements ViewProvider {
    public UsageCountFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.usageCount();
    }

    public UsageCountFunction(int i) {
    }
}
