package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider delegating to SupportKt.provideSupportValue on every call, with no caching here.
 */
public final class SupportNSupplier implements ViewProvider {
    public SupportNSupplier() {
    }

    public SupportNSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return SupportKt.provideSupportValue();
    }}
