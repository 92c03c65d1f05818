/*
 * Calls the static openSignUpUnlockPage on UtilsKt$unlockFeatureViaFluer$1 when invoked and
 * returns its result. Nothing is captured or cached.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class OpenSignUpUnlockPageFunction implements Function0 {
    public OpenSignUpUnlockPageFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt$unlockFeatureViaFluer$1.openSignUpUnlockPage();
    }

    public OpenSignUpUnlockPageFunction(int i) {
    }
}
