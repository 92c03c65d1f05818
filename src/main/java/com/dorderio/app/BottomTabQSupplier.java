/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueQ() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabQSupplier implements Function0 {
    public BottomTabQSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueQ();
    }

    public BottomTabQSupplier(int i) {}
}
