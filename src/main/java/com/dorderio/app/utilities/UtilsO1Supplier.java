package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider delegating to UtilsKt.provideUpdatedValue on every call, with no caching here.
 */
public final class UtilsO1Supplier implements ViewProvider {
    public UtilsO1Supplier() {
    }

    public UtilsO1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideUpdatedValue();
    }}
