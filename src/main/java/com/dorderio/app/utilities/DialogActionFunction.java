/*
 * Wraps UtilsKt.onDialogAction as a Function1 so it can serve as a dialog callback. The argument
 * must be a DialogInterface.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogActionFunction implements Function1 {
    public DialogActionFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.onDialogAction((DialogInterface) arg);
    }

    public DialogActionFunction(int i) {
    }
}
