/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.resolvedValue.
 */
package com.dorderio.core.util;

public final class HelpersRCallable implements kotlin.jvm.functions.Function0 {
    public HelpersRCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.resolvedValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersRCallable(int i) {}
}
