package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Zero-argument provider that returns whatever UtilsKt.provideDefault yields on each call.
 */
public final class UtilsZAction implements ViewProvider {
    public UtilsZAction() {
    }

    public UtilsZAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UtilsKt.provideDefault();
    }
}
