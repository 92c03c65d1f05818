/*
 * Wraps UtilsKt.onSetupDialog as a Function1 over DialogInterface and returns its result. The
 * wrapper itself keeps no state between calls.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SetupDialogFunction implements Function1 {
    public SetupDialogFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.onSetupDialog((DialogInterface) arg);
    }

    public SetupDialogFunction(int i) {
    }
}
