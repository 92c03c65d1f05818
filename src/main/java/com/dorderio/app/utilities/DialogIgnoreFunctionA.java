/*
 * Kotlin dialog callback that does nothing: it casts its argument to DialogInterface and returns
 * Unit.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogIgnoreFunctionA implements Function1 {
    public DialogIgnoreFunctionA() {
    }

    public DialogIgnoreFunctionA(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // A non-dialog argument still fails this cast with ClassCastException; null passes
        // through.
        DialogInterface dialog = (DialogInterface) arg;
        return Unit.INSTANCE;
    }
}
