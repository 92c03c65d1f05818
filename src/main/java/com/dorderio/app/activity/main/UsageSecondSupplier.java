/*
 * Returns UsageKt.secondaryValue() each time it is invoked, so callers needing a Kotlin
 * no-argument function can read that value; it keeps no state.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.utilities.UsageKt;

import kotlin.jvm.functions.Function0;

public final class UsageSecondSupplier implements Function0 {
    public UsageSecondSupplier() {}

    @Override
    public final Object invoke() {
        return UsageKt.secondaryValue();
    }

    public UsageSecondSupplier(int i) {}
}
