package com.dorderio.app;

import kotlin.jvm.functions.Function1;

/**
 * The argument must be a Throwable; invoke returns the result of Dorderio.reportErrorThrowable.
 */
public final class DorderioThrowableFunction2 implements Function1 {
    public DorderioThrowableFunction2() {}

    @Override
    public final Object invoke(Object throwable) {
        return Dorderio.reportErrorThrowable((Throwable) throwable);
    }

    public DorderioThrowableFunction2(int i) {}
}
