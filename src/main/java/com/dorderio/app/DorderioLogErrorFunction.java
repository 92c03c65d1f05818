/*
 * Two-argument function passing a String message and a Throwable to
 * Dorderio.reportInfoWithThrowable and returning that call's result.
 */
package com.dorderio.app;

public final class DorderioLogErrorFunction implements kotlin.jvm.functions.Function2 {
    public DorderioLogErrorFunction() {
    }

    public DorderioLogErrorFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Dorderio.reportInfoWithThrowable((String) obj, (Throwable) obj2);
    }
}
