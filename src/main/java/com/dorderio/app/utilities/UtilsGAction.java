package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning UtilsKt.provideCurrent's value.
 */
public final class UtilsGAction implements ViewProvider {
    public UtilsGAction() {
    }

    public UtilsGAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideCurrent();
    }
}
