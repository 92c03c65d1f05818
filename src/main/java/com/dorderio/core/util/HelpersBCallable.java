/*
 * Function0 with no state of its own, whose invoke returns the result of HelpersKt.defaultValue.
 */
package com.dorderio.core.util;

public final class HelpersBCallable implements kotlin.jvm.functions.Function0 {
    public HelpersBCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.defaultValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersBCallable(int i) {}
}
