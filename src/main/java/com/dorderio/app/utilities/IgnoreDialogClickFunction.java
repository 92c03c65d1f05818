/*
 * Forwards a DialogInterface to Iab.DefaultImpls.ignoreDialogClick through Function1, so the
 * shared handler can be passed as a dialog click callback.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class IgnoreDialogClickFunction implements Function1 {
    public IgnoreDialogClickFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return Iab.DefaultImpls.ignoreDialogClick((DialogInterface) arg);
    }

    public IgnoreDialogClickFunction(int i) {
    }
}
