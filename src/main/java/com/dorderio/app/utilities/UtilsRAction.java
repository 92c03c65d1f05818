package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning UtilsKt.provideEmpty's value.
 */
public final class UtilsRAction implements ViewProvider {
    public UtilsRAction() {
    }

    public UtilsRAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideEmpty();
    }
}
