/*
 * Forwards a DialogInterface to UtilsKt.dismissAlert via Function1 and returns that call's result.
 * Other argument types fail at the cast.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DismissAlertFunction implements Function1 {
    public DismissAlertFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.dismissAlert((DialogInterface) arg);
    }

    public DismissAlertFunction(int i) {
    }
}
