/*
 * Returns BottomTab.tabValueS() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabSSupplier implements Function0 {
    public BottomTabSSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueS();
    }

    public BottomTabSSupplier(int i) {}
}
