/*
 * Casts its two arguments to a String message and a Throwable and returns the result of
 * Dorderio.reportErrorWithThrowable for them; arguments of the wrong type make the casts throw.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function2;

public final class DorderioUFunction implements Function2 {
    public DorderioUFunction() {}

    @Override
    public final Object invoke(Object message, Object throwable) {
        return Dorderio.reportErrorWithThrowable((String) message, (Throwable) throwable);
    }

    public DorderioUFunction(int i) {}
}
