/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.lazyValue.
 */
package com.dorderio.core.util;

public final class HelpersLCallable implements kotlin.jvm.functions.Function0 {
    public HelpersLCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.lazyValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersLCallable(int i) {}
}
