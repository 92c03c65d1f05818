package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider delegating to UtilsKt.provideEmptyValue on every call, with no caching here.
 */
public final class UtilsF0Supplier implements ViewProvider {
    public UtilsF0Supplier() {
    }

    public UtilsF0Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideEmptyValue();
    }}
