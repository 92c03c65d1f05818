/*
 * No-argument Kotlin function returning whatever FormatDisplayConfig.getCountryRegex returns on
 * each invocation.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsHelperDFunction implements Function0 {
    public UtilsHelperDFunction() {
    }

    public UtilsHelperDFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return FormatDisplayConfig.getCountryRegex();
    }
}
