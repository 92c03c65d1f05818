package com.dorderio.app.fragments;

import yb.a_2;

/**
 * Supplies the fallback export value lazily, once per invoke.
 */
public final class ExportFallbackSupplier implements a_2 {
    public ExportFallbackSupplier() {}

    @Override
    public final Object invoke() {
        return ExportOptions.provideFallbackValue();
    }

    public ExportFallbackSupplier(int i) {}
}
