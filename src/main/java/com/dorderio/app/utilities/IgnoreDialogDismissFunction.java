/*
 * Adapts Iab.DefaultImpls.ignoreDialogDismiss to Function1: the argument is cast to
 * DialogInterface and the handler's result is returned unchanged to the caller.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class IgnoreDialogDismissFunction implements Function1 {
    public IgnoreDialogDismissFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return Iab.DefaultImpls.ignoreDialogDismiss((DialogInterface) arg);
    }

    public IgnoreDialogDismissFunction(int i) {
    }
}
