package com.dorderio.core.base;

import kotlin.Unit;

import yb.a_2;

public final class ClearFlagAction implements a_2 {
    public ClearFlagAction() {
    }

    public ClearFlagAction(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        // Clears the shared animating flag; returning Unit makes this usable as a Kotlin no-result
        // lambda.
        UiKt.animating = false;
        return Unit.INSTANCE;
    }
}
