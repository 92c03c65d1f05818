/*
 * A callback that does nothing: invoke ignores its argument, of any type or null, and returns
 * Unit.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogNoOpFunctionA implements Function1 {
    public DialogNoOpFunctionA() {
    }

    @Override
    public final Object invoke(Object arg) {
        return Unit.INSTANCE;
    }

    public DialogNoOpFunctionA(int i) {
    }
}
