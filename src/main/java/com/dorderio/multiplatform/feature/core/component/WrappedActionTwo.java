package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import actions.ViewProvider;

/**
 * Forwards to action, discarding its return value and always yielding Unit.
 */
public final class WrappedActionTwo implements ViewProvider {
    public final ViewProvider action;

    public WrappedActionTwo(ViewProvider action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // A null action throws here when invoked, not when wrapped.
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
