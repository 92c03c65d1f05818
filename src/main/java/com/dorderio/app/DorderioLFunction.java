/*
 * Casts its one argument to String and returns the result of Dorderio.reportWarningMessage for it;
 * a non-String argument throws ClassCastException.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function1;

public final class DorderioLFunction implements Function1 {
    public DorderioLFunction() {}

    @Override
    public final Object invoke(Object message) {
        return Dorderio.reportWarningMessage((String) message);
    }

    public DorderioLFunction(int i) {}
}
