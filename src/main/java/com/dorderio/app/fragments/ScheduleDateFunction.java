/*
 * Lets Schedule.formatDate be passed as a one-argument Kotlin function; the argument must be a
 * java.util.Date or the cast fails.
 */
package com.dorderio.app.fragments;

import java.util.Date;

import kotlin.jvm.functions.Function1;

public final class ScheduleDateFunction implements Function1 {
    public ScheduleDateFunction() {}

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Schedule.formatDate((Date) obj);
    }

    public ScheduleDateFunction(int i10) {}
}
