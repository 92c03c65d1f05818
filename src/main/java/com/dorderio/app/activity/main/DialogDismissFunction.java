/*
 * Used where a dismiss callback is expected. invoke only casts its argument to DialogInterface,
 * which throws ClassCastException for other types, and always returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissFunction implements Function1 {
    public DialogDismissFunction() {
    }

    public DialogDismissFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }
}
