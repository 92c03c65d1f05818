/*
 * Two-argument function that forwards a String message and a Throwable to
 * Dorderio.reportWarningWithThrowable and returns its result.
 */
package com.dorderio.app;

public final class DorderioErrorFunction implements kotlin.jvm.functions.Function2 {
    public DorderioErrorFunction() {
    }

    public DorderioErrorFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Dorderio.reportWarningWithThrowable((String) obj, (Throwable) obj2);
    }
}
