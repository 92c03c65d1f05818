package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import actions.ViewProvider;

/**
 * Forwards to action and drops its result, so callers always get Unit.
 */
public final class WrappedAction implements ViewProvider {
    public final ViewProvider action;

    public WrappedAction(ViewProvider action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // A null action fails here, not at construction.
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
