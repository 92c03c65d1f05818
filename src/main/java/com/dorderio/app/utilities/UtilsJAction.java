package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Zero-argument provider returning UtilsKt.provideFallback's value on each call.
 */
public final class UtilsJAction implements ViewProvider {
    public UtilsJAction() {
    }

    public UtilsJAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideFallback();
    }
}
