/*
 * A no-argument Kotlin function returning BottomTab.thirdTabContent() on each invoke; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabThirdContentProvider implements Function0 {
    public BottomTabThirdContentProvider() {
    }

    public BottomTabThirdContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.thirdTabContent();
    }
}
