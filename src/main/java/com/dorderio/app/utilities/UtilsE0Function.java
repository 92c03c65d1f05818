/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * UtilsKt.handleDialogClick's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class UtilsE0Function implements Function1 {
    public UtilsE0Function() {
    }

    public UtilsE0Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.handleDialogClick((DialogInterface) arg);
    }
}
