/*
 * Adapts any Function0 so invoke calls it, drops whatever it produced and returns Unit.INSTANCE.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class WrappedActionTwo implements Function0 {
    public final Function0 action;

    public WrappedActionTwo(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
