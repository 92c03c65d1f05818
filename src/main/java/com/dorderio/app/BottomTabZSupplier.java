/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueZ() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabZSupplier implements Function0 {
    public BottomTabZSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueZ();
    }

    public BottomTabZSupplier(int i) {}
}
