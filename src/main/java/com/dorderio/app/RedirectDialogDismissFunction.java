/*
 * One-argument function that casts its input to DialogInterface and returns
 * RedirectActivity.handleDialogDismiss's result; the int constructor ignores its argument.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class RedirectDialogDismissFunction implements Function1 {
    public RedirectDialogDismissFunction() {
    }

    public RedirectDialogDismissFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RedirectActivity.handleDialogDismiss((DialogInterface) obj);
    }
}
