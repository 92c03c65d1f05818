/*
 * A no-argument Kotlin function returning BottomTab.secondTabContent() on each invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabSecondContentProvider implements Function0 {
    public BottomTabSecondContentProvider() {
    }

    public BottomTabSecondContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.secondTabContent();
    }
}
