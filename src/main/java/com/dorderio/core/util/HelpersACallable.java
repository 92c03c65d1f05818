/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.initialValue.
 */
package com.dorderio.core.util;

public final class HelpersACallable implements kotlin.jvm.functions.Function0 {
    public HelpersACallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.initialValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersACallable(int i) {}
}
