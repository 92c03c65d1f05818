/*
 * Wraps SchedulePostActivity.onPickerBuilt as a one-argument function that takes an AlertBuilder;
 * the argument is cast and the result is returned unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SchedulePostPickerFunction implements Function1 {
    public SchedulePostPickerFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SchedulePostActivity.onPickerBuilt((AlertBuilder) obj);
    }

    public SchedulePostPickerFunction(int i) {
    }
}
