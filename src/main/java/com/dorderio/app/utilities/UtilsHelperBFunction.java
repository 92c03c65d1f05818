/*
 * No-argument Kotlin function returning whatever FormatDisplayConfig.createSizePattern produces on
 * each invocation.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsHelperBFunction implements Function0 {
    public UtilsHelperBFunction() {
    }

    public UtilsHelperBFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return FormatDisplayConfig.createSizePattern();
    }
}
