/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * SessionListener.noOpDialogHandler's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SessionListenerMFunction implements Function1 {
    public SessionListenerMFunction() {
    }

    public SessionListenerMFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SessionListener.noOpDialogHandler((DialogInterface) arg);
    }
}
