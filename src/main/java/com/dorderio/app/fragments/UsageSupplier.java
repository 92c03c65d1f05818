/*
 * Zero-argument Kotlin function that returns the value produced by UsageKt.provideUsage each time
 * it is invoked.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.utilities.UsageKt;

import kotlin.jvm.functions.Function0;

public final class UsageSupplier implements Function0 {
    public UsageSupplier() {}

    @Override
    public final Object invoke() {
        return UsageKt.provideUsage();
    }

    public UsageSupplier(int i) {}
}
