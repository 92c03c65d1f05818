/*
 * Kotlin one-argument callback that never reads its argument and always returns Unit.INSTANCE, so
 * invoking it has no effect.
 */
package com.dorderio.app.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissFunction implements Function1 {
    public DialogDismissFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return Unit.INSTANCE;
    }

    public DialogDismissFunction(int i) {}
}
