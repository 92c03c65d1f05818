/*
 * One-argument function that discards its argument, whatever it is, and returns Unit.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ThrowableIgnoreFunction implements Function1 {
    public ThrowableIgnoreFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }

    public ThrowableIgnoreFunction(int i) {
    }
}
