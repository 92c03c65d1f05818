/*
 * Acts as a close callback for dialogs. Its invoke casts the argument to DialogInterface, where a
 * non-dialog value throws ClassCastException, and always returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogCloseFunction implements Function1 {
    public DialogCloseFunction() {
    }

    public DialogCloseFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }
}
