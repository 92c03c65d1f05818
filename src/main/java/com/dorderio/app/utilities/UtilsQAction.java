package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning UtilsKt.provideCached's value.
 */
public final class UtilsQAction implements ViewProvider {
    public UtilsQAction() {
    }

    public UtilsQAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideCached();
    }
}
