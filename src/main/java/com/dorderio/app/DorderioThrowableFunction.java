/*
 * One-argument function that casts its input to Throwable and returns
 * Dorderio.reportWarningThrowable's result; the int constructor ignores its argument.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function1;

public final class DorderioThrowableFunction implements Function1 {
    public DorderioThrowableFunction() {
    }

    public DorderioThrowableFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Dorderio.reportWarningThrowable((Throwable) obj);
    }
}
