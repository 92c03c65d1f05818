/*
 * Calls SupportKt.onSupportDialogClick with its argument cast to DialogInterface and returns the
 * result, so the handler fits a one-argument Kotlin function slot.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SupportDialogClickFunction implements Function1 {
    public SupportDialogClickFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return SupportKt.onSupportDialogClick((DialogInterface) arg);
    }

    public SupportDialogClickFunction(int i) {
    }
}
