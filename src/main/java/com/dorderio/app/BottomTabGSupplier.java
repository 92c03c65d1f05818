/*
 * Returns BottomTab.tabValueG() each time it is invoked, keeping no state; the int constructor
 * ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabGSupplier implements Function0 {
    public BottomTabGSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueG();
    }

    public BottomTabGSupplier(int i) {}
}
