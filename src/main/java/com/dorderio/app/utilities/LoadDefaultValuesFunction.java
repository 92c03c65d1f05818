package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that loads the default values each time it is invoked, with no caching here.
 */
public final class LoadDefaultValuesFunction implements ViewProvider {
    public LoadDefaultValuesFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.loadDefaultValues();
    }

    public LoadDefaultValuesFunction(int i) {
    }
}
