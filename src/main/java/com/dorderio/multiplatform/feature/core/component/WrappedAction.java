/*
 * A Function0 that runs the wrapped action and discards its return value, returning Unit.INSTANCE
 * instead.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class WrappedAction implements Function0 {
    public final Function0 action;

    public WrappedAction(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
