/*
 * Kotlin function that accepts a Boolean, discards its value and returns Unit.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanIgnoreFunction implements Function1 {
    public BooleanIgnoreFunction() {
    }

    public BooleanIgnoreFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        ((Boolean) arg).booleanValue();
        // The unboxing above runs first, so a null or non-Boolean argument throws before Unit is
        // returned.
        return Unit.INSTANCE;
    }
}
