/*
 * Defers UsageKt.usageLimit behind Function0, calling it on every invoke and returning its value
 * directly.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UsageLimitFunction implements Function0 {
    public UsageLimitFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.usageLimit();
    }

    public UsageLimitFunction(int i) {
    }
}
