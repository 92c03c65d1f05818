/*
 * Returns BottomTab.tabValueY() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabYSupplier implements Function0 {
    public BottomTabYSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueY();
    }

    public BottomTabYSupplier(int i) {}
}
