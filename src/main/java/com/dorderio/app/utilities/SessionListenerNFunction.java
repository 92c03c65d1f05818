/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * SessionListener.noOpDialogCancel's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SessionListenerNFunction implements Function1 {
    public SessionListenerNFunction() {
    }

    public SessionListenerNFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SessionListener.noOpDialogCancel((DialogInterface) arg);
    }
}
