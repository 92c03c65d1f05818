/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * SupportKt.onSupportDialogClick's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SupportTFunction implements Function1 {
    public SupportTFunction() {
    }

    public SupportTFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SupportKt.onSupportDialogClick((DialogInterface) arg);
    }
}
