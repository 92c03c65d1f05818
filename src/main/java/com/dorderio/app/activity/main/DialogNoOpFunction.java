/*
 * Provides a dialog callback without effect. invoke casts the argument to DialogInterface, so
 * other types throw ClassCastException, and always returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogNoOpFunction implements Function1 {
    public DialogNoOpFunction() {
    }

    public DialogNoOpFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }
}
