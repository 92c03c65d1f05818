package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning the size pattern built by FormatDisplayConfig.
 */
public final class UtilsHelperBFunction implements ViewProvider {
    public UtilsHelperBFunction() {
    }

    public UtilsHelperBFunction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return FormatDisplayConfig.createSizePattern();
    }
}
