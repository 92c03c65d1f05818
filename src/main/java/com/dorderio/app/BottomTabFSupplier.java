/*
 * Returns BottomTab.tabValueF() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabFSupplier implements Function0 {
    public BottomTabFSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueF();
    }

    public BottomTabFSupplier(int i) {}
}
