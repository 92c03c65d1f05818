package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that opens the sign up unlock page each time it is invoked.
 */
public final class OpenSignUpUnlockPageFunction implements ViewProvider {
    public OpenSignUpUnlockPageFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt$unlockFeatureViaFluer$1.openSignUpUnlockPage();
    }

    public OpenSignUpUnlockPageFunction(int i) {
    }
}
