/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * UtilsKt.handleDialogDismiss's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class UtilsSFunction implements Function1 {
    public UtilsSFunction() {
    }

    public UtilsSFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.handleDialogDismiss((DialogInterface) arg);
    }
}
