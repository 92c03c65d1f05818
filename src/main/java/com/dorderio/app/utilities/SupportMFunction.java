/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * SupportKt.onSupportDialogDismiss's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SupportMFunction implements Function1 {
    public SupportMFunction() {
    }

    public SupportMFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SupportKt.onSupportDialogDismiss((DialogInterface) arg);
    }
}
