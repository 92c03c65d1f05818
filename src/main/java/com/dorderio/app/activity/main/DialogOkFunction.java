/*
 * Fills the slot of a dialog OK callback. invoke casts its argument to DialogInterface, so a wrong
 * type throws ClassCastException, and always returns Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogOkFunction implements Function1 {
    public DialogOkFunction() {
    }

    public DialogOkFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }
}
