/*
 * Kotlin one-argument function that ignores whatever it receives and returns the string fixed at
 * construction, which may be null.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class ConstantStringFunction implements Function1 {
    public final String $result;

    public ConstantStringFunction(String str) {
        this.$result = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return this.$result;
    }
}
