/*
 * Zero-argument Kotlin function that returns BottomTab.tabValueM() on every invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabMSupplier implements Function0 {
    public BottomTabMSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueM();
    }

    public BottomTabMSupplier(int i) {}
}
