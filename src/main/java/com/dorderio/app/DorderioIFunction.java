package com.dorderio.app;

import kotlin.jvm.functions.Function1;

/**
 * The message must be a String; invoke returns the result of Dorderio.reportErrorMessage.
 */
public final class DorderioIFunction implements Function1 {
    public DorderioIFunction() {}

    @Override
    public final Object invoke(Object message) {
        return Dorderio.reportErrorMessage((String) message);
    }

    public DorderioIFunction(int i) {}
}
