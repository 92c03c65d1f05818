/*
 * Casts its argument to DialogInterface and forwards it to Create.onDialogDismissed, letting that
 * static handler serve as a Kotlin Function1.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogDismissedFunction implements Function1 {
    public DialogDismissedFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return Create.onDialogDismissed((DialogInterface) obj);
    }

    public DialogDismissedFunction(int i) {}
}
