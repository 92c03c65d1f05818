/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueP() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabPSupplier implements Function0 {
    public BottomTabPSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueP();
    }

    public BottomTabPSupplier(int i) {}
}
