/*
 * Dialog callback that does nothing but cast its argument to DialogInterface, so a non-null
 * non-dialog argument throws ClassCastException; it returns Unit.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissNoOpFunction implements Function1 {
    public DialogDismissNoOpFunction() {
    }

    public DialogDismissNoOpFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        DialogInterface dialogInterface = (DialogInterface) obj;
        return Unit.INSTANCE;
    }
}
