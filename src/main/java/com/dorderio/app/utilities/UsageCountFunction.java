/*
 * Supplies UsageKt.usageCount through Function0. The count is read each time invoke runs and is
 * never cached.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UsageCountFunction implements Function0 {
    public UsageCountFunction() {
    }

    @Override
    public final Object invoke() {
        return UsageKt.usageCount();
    }

    public UsageCountFunction(int i) {
    }
}
