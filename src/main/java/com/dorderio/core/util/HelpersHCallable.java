/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.cachedValue.
 */
package com.dorderio.core.util;

public final class HelpersHCallable implements kotlin.jvm.functions.Function0 {
    public HelpersHCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.cachedValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersHCallable(int i) {}
}
