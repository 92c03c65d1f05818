package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning UtilsKt.provideShared's value.
 */
public final class UtilsB0Action implements ViewProvider {
    public UtilsB0Action() {
    }

    public UtilsB0Action(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideShared();
    }
}
