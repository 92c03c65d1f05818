/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueC() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabCSupplier implements Function0 {
    public BottomTabCSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueC();
    }

    public BottomTabCSupplier(int i) {}
}
