/*
 * Kotlin one-argument callback that casts its argument to a DialogInterface and returns Unit
 * without doing anything else with it.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissVoidFunction implements Function1 {
    public DialogDismissVoidFunction() {}

    @Override
    public final Object invoke(Object o) {
        DialogInterface dialogInterface = (DialogInterface) o;
        return Unit.INSTANCE;
    }

    public DialogDismissVoidFunction(int i) {}
}
