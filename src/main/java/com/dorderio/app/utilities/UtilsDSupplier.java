package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider delegating to UtilsKt.provideBaseValue on every call, with no caching here.
 */
public final class UtilsDSupplier implements ViewProvider {
    public UtilsDSupplier() {
    }

    public UtilsDSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideBaseValue();
    }}
