/*
 * Returns BottomTab.tabValueR() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabRSupplier implements Function0 {
    public BottomTabRSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueR();
    }

    public BottomTabRSupplier(int i) {}
}
