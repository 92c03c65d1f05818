/*
 * Kotlin one-argument function serving as an empty dialog callback; anything other than a
 * DialogInterface or null makes the cast throw ClassCastException, and the result is always Unit.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogIgnoreFunction implements Function1 {
    public DialogIgnoreFunction() {}

    // Accepts the dialog and does nothing with it.
    @Override
    public final Object invoke(Object o) {
        DialogInterface dialog = (DialogInterface) o;
        return Unit.INSTANCE;
    }

    public DialogIgnoreFunction(int i) {}
}
