/*
 * Casts its argument to DialogInterface and returns whatever Schedule.ignoreCancel gives back; an
 * argument that is not a dialog throws ClassCastException.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ScheduleCancelDialogFunction implements Function1 {
    public ScheduleCancelDialogFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return Schedule.ignoreCancel((DialogInterface) dialog);
    }

    public ScheduleCancelDialogFunction(int i) {}
}
