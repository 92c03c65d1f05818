/*
 * Casts its argument to DialogInterface and returns the result of
 * RedirectActivity.onDialogDismissed; any other type throws ClassCastException before the handler
 * runs.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class RedirectActivitySeFunction implements Function1 {
    public RedirectActivitySeFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return RedirectActivity.onDialogDismissed((DialogInterface) dialog);
    }

    public RedirectActivitySeFunction(int i) {}
}
