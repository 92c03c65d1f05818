/*
 * A no-argument Kotlin function returning BottomTab.firstTabContent() on each invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabFirstContentProvider implements Function0 {
    public BottomTabFirstContentProvider() {
    }

    public BottomTabFirstContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.firstTabContent();
    }
}
