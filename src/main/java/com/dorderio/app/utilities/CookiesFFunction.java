/*
 * Kotlin function that casts its argument to a DialogInterface and returns the result of
 * CookiesKt.onDismissDialogClicked for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class CookiesFFunction implements Function1 {
    public CookiesFFunction() {
    }

    public CookiesFFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return CookiesKt.onDismissDialogClicked((DialogInterface) arg);
    }
}
