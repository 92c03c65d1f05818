/*
 * One-argument function that ignores its argument entirely and returns Unit, so it serves as a
 * no-op callback.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissFunction2 implements Function1 {
    public DialogDismissFunction2() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }

    public DialogDismissFunction2(int i) {
    }
}
