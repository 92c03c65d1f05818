/*
 * Zero-argument Kotlin function that returns whatever ExportOptions.provideFallbackValue produces,
 * asking for it again on each invoke.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class ExportFallbackSupplier implements Function0 {
    public ExportFallbackSupplier() {}

    @Override
    public final Object invoke() {
        return ExportOptions.provideFallbackValue();
    }

    public ExportFallbackSupplier(int i) {}
}
