package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning UtilsKt.provideInitial's value on each call.
 */
public final class UtilsX0Action implements ViewProvider {
    public UtilsX0Action() {
    }

    public UtilsX0Action(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideInitial();
    }
}
