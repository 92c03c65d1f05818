/*
 * Casts its argument to DialogInterface and passes it to SessionListener.noOpDialogDismiss,
 * returning that result, so the handler fits a Function1 slot.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class NoOpDialogDismissFunction implements Function1 {
    public NoOpDialogDismissFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return SessionListener.noOpDialogDismiss((DialogInterface) arg);
    }

    public NoOpDialogDismissFunction(int i) {
    }
}
