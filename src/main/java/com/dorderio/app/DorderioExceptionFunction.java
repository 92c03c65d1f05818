/*
 * Kotlin function adapter: each invoke casts its argument to Throwable and returns
 * Dorderio.reportInfoThrowable's result for it.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function1;

public final class DorderioExceptionFunction implements Function1 {
    public DorderioExceptionFunction() {
    }

    public DorderioExceptionFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Dorderio.reportInfoThrowable((Throwable) obj);
    }
}
