/*
 * Wraps UtilsKt.loadDefaultValues as a Function0, so loading happens at each invoke, not when the
 * wrapper is created.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class LoadDefaultValuesFunction implements Function0 {
    public LoadDefaultValuesFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.loadDefaultValues();
    }

    public LoadDefaultValuesFunction(int i) {
    }
}
