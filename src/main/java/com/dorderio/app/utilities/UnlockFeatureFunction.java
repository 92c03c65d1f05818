/*
 * Casts its argument to AlertBuilder and hands it to
 * UtilsKt$unlockFeatureViaFluer$1.onSignUpUnlockDialog, returning the result so the dialog setup
 * fits Function1.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class UnlockFeatureFunction implements Function1 {
    public UnlockFeatureFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt$unlockFeatureViaFluer$1.onSignUpUnlockDialog((AlertBuilder) arg);
    }

    public UnlockFeatureFunction(int i) {
    }
}
