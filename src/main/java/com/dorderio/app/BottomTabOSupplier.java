/*
 * Returns BottomTab.tabValueO() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabOSupplier implements Function0 {
    public BottomTabOSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueO();
    }

    public BottomTabOSupplier(int i) {}
}
