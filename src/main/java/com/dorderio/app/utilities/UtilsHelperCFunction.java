package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning the brackets regex from FormatDisplayConfig.
 */
public final class UtilsHelperCFunction implements ViewProvider {
    public UtilsHelperCFunction() {
    }

    public UtilsHelperCFunction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return FormatDisplayConfig.getBracketsRegex();
    }
}
