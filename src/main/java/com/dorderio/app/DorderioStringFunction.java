/*
 * One-argument function that casts its input to String and returns Dorderio.reportInfoMessage's
 * result for it.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function1;

public final class DorderioStringFunction implements Function1 {
    public DorderioStringFunction() {
    }

    public DorderioStringFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Dorderio.reportInfoMessage((String) obj);
    }
}
