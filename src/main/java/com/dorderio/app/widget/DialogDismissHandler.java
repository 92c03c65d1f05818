/*
 * Kotlin one-argument function that casts its input to DialogInterface and returns FontSpec.Qc's
 * result; any other argument type throws ClassCastException.
 */
package com.dorderio.app.widget;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class DialogDismissHandler implements Function1 {
    public DialogDismissHandler() {
    }

    public /* synthetic */ DialogDismissHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        DialogInterface dialog = (DialogInterface) obj;
        return FontSpec.Qc(dialog);
    }
}
