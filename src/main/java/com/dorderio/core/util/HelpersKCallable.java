package com.dorderio.core.util;

/**
 * Zero-argument callback that delegates to HelpersKt.fallbackValue() on every invoke and returns
 * its result.
 */
public final class HelpersKCallable implements yb.a_2 {
    public HelpersKCallable() {}
    @Override
    public final Object invoke() {
        return HelpersKt.fallbackValue();
    }

    // Alternate constructor; the argument is ignored.
    public HelpersKCallable(int i) {}
}
