/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueX() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabXSupplier implements Function0 {
    public BottomTabXSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueX();
    }

    public BottomTabXSupplier(int i) {}
}
