/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueH() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabHSupplier implements Function0 {
    public BottomTabHSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueH();
    }

    public BottomTabHSupplier(int i) {}
}
