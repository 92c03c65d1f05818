package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import actions.ViewProvider;

/**
 * Placeholder callback that does nothing and returns Unit.
 */
public final class NoOpActionSix implements ViewProvider {
    public NoOpActionSix() {}

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }

    /**
     * The int argument is ignored.
     */
    public NoOpActionSix(int i) {}
}
