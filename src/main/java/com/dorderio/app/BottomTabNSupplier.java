/*
 * Returns BottomTab.tabValueN() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabNSupplier implements Function0 {
    public BottomTabNSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueN();
    }

    public BottomTabNSupplier(int i) {}
}
