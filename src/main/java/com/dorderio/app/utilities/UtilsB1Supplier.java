package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider delegating to UtilsKt.provideFallbackValue on every call, with no caching here.
 */
public final class UtilsB1Supplier implements ViewProvider {
    public UtilsB1Supplier() {
    }

    public UtilsB1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideFallbackValue();
    }}
