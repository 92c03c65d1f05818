/*
 * No-argument Kotlin function returning whatever FormatDisplayConfig.createDimensionPattern
 * produces on each invocation.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsHelperAFunction implements Function0 {
    public UtilsHelperAFunction() {
    }

    public UtilsHelperAFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return FormatDisplayConfig.createDimensionPattern();
    }
}
