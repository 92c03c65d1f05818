/*
 * Serves as a dialog callback that takes no action. invoke casts its argument to DialogInterface,
 * so a non-dialog argument throws ClassCastException, and always returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogCancelFunction implements Function1 {
    public DialogCancelFunction() {
    }

    public DialogCancelFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }
}
