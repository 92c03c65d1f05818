package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning the country regex from FormatDisplayConfig.
 */
public final class UtilsHelperDFunction implements ViewProvider {
    public UtilsHelperDFunction() {
    }

    public UtilsHelperDFunction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return FormatDisplayConfig.getCountryRegex();
    }
}
