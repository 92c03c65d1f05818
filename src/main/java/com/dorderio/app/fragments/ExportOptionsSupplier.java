/*
 * Zero-argument Kotlin function whose invoke returns whatever ExportOptions.provideDefaultValue
 * produces, fetched fresh on every call.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class ExportOptionsSupplier implements Function0 {
    public ExportOptionsSupplier() {}

    @Override
    public final Object invoke() {
        return ExportOptions.provideDefaultValue();
    }

    public ExportOptionsSupplier(int i) {}
}
