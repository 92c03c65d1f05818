/*
 * No-argument Kotlin function returning whatever FormatDisplayConfig.getBracketsRegex returns on
 * each invocation.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsHelperCFunction implements Function0 {
    public UtilsHelperCFunction() {
    }

    public UtilsHelperCFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return FormatDisplayConfig.getBracketsRegex();
    }
}
