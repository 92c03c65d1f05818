/*
 * One-argument no-op: whatever it is given is discarded and Unit is returned.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EmptyDialogFunction implements Function1 {
    public EmptyDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }

    public EmptyDialogFunction(int i) {
    }
}
