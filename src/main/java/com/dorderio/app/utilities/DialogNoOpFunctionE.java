/*
 * Ignores whatever it is given and returns Unit, giving callers a stateless one-argument callback
 * that performs no action at all.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogNoOpFunctionE implements Function1 {
    public DialogNoOpFunctionE() {
    }

    @Override
    public final Object invoke(Object arg) {
        return Unit.INSTANCE;
    }

    public DialogNoOpFunctionE(int i) {
    }
}
