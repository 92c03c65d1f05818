package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning the dimension pattern built by FormatDisplayConfig on each call.
 */
public final class UtilsHelperAFunction implements ViewProvider {
    public UtilsHelperAFunction() {
    }

    public UtilsHelperAFunction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return FormatDisplayConfig.createDimensionPattern();
    }
}
