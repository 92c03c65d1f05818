package com.dorderio.app.fragments;

import yb.a_2;

/**
 * Supplies the default export options value lazily, once per invoke.
 */
public final class ExportOptionsSupplier implements a_2 {
    public ExportOptionsSupplier() {}

    @Override
    public final Object invoke() {
        return ExportOptions.provideDefaultValue();
    }

    public ExportOptionsSupplier(int i) {}
}
