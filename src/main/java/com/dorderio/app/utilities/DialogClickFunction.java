/*
 * Passes a DialogInterface to UtilsKt.onDialogClick through the Function1 interface and returns
 * that call's result to the caller unchanged.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogClickFunction implements Function1 {
    public DialogClickFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.onDialogClick((DialogInterface) arg);
    }

    public DialogClickFunction(int i) {
    }
}
