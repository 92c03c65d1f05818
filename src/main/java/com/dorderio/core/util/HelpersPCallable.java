/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.providedValue.
 */
package com.dorderio.core.util;

public final class HelpersPCallable implements kotlin.jvm.functions.Function0 {
    public HelpersPCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.providedValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersPCallable(int i) {}
}
