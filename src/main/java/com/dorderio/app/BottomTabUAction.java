/*
 * Calls BottomTab.tabActionU() for its side effect, then always returns Boolean.TRUE; the int
 * constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class BottomTabUAction implements Function0 {
    public BottomTabUAction() {}

    @Override
    public final Object invoke() {
        BottomTab.tabActionU();
        return Boolean.TRUE;
    }

    public BottomTabUAction(int i) {}
}
