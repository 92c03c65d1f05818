/*
 * Casts its argument to DialogInterface and returns Schedule.ignoreDismiss's result for it; an
 * argument that is not a dialog throws ClassCastException.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ScheduleDismissDialogFunction implements Function1 {
    public ScheduleDismissDialogFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return Schedule.ignoreDismiss((DialogInterface) dialog);
    }

    public ScheduleDismissDialogFunction(int i) {}
}
