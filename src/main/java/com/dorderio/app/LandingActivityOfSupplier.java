/*
 * Zero-argument function that returns LandingActivity.supplyValue() on each invoke; both
 * constructors build the same stateless instance.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class LandingActivityOfSupplier implements Function0 {
    public LandingActivityOfSupplier() {}

    @Override
    public final Object invoke() {
        return LandingActivity.supplyValue();
    }

    public LandingActivityOfSupplier(int i) {}
}
