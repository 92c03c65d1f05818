/*
 * Returns UsageKt.primaryValue() on each invocation, exposing that static value as a Kotlin
 * no-argument function; it holds no state.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.utilities.UsageKt;

import kotlin.jvm.functions.Function0;

public final class UsageFirstSupplier implements Function0 {
    public UsageFirstSupplier() {}

    @Override
    public final Object invoke() {
        return UsageKt.primaryValue();
    }

    public UsageFirstSupplier(int i) {}
}
