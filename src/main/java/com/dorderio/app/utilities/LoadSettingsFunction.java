package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that loads the settings each time it is invoked.
 */
public final class LoadSettingsFunction implements ViewProvider {
    public LoadSettingsFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.loadSettings();
    }

    public LoadSettingsFunction(int i) {
    }
}
