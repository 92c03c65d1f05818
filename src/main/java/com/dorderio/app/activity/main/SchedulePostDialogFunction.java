/*
 * Adapts SchedulePostActivity.onDialogCancel to a one-argument function over DialogInterface,
 * returning the static method's result unchanged.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SchedulePostDialogFunction implements Function1 {
    public SchedulePostDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SchedulePostActivity.onDialogCancel((DialogInterface) obj);
    }

    public SchedulePostDialogFunction(int i) {
    }
}
