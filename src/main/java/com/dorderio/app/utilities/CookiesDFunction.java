/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * CookiesKt.onIgnoreDialogClicked's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class CookiesDFunction implements Function1 {
    public CookiesDFunction() {
    }

    public CookiesDFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return CookiesKt.onIgnoreDialogClicked((DialogInterface) arg);
    }
}
