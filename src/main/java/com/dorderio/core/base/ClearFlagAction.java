/*
 * Whenever it is invoked, it sets the shared UiKt.animating flag to false and returns Unit, so
 * code reading that flag sees it cleared.
 */
package com.dorderio.core.base;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ClearFlagAction implements Function0 {
    public ClearFlagAction() {
    }

    public ClearFlagAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        UiKt.animating = false;
        return Unit.INSTANCE;
    }
}
