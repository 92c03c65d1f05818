/*
 * Casts its argument to DialogInterface and returns RedirectActivity.handleDialog's result for it;
 * both constructors build identical instances.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class RedirectDialogFunction implements Function1 {
    public RedirectDialogFunction() {
    }

    public RedirectDialogFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RedirectActivity.handleDialog((DialogInterface) obj);
    }
}
