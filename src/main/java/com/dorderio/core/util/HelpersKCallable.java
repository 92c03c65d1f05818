/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.fallbackValue.
 */
package com.dorderio.core.util;

public final class HelpersKCallable implements kotlin.jvm.functions.Function0 {
    public HelpersKCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.fallbackValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersKCallable(int i) {}
}
