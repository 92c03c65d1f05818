/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueB() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabBSupplier implements Function0 {
    public BottomTabBSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueB();
    }

    public BottomTabBSupplier(int i) {}
}
