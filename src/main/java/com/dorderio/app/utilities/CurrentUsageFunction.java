/*
 * Defers UsageKt.currentUsage behind a Function0, so the value is computed on each invoke rather
 * than at construction.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class CurrentUsageFunction implements Function0 {
    public CurrentUsageFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.currentUsage();
    }

    public CurrentUsageFunction(int i) {
    }
}
