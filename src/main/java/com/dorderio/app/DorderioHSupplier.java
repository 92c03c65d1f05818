package com.dorderio.app;

import kotlin.jvm.functions.Function0;

/**
 * Supplies Dorderio.getSourceName() each time invoke is called.
 */
public final class DorderioHSupplier implements Function0 {
    public DorderioHSupplier() {}

    @Override
    public final Object invoke() {
        return Dorderio.getSourceName();
    }

    public DorderioHSupplier(int i) {}
}
