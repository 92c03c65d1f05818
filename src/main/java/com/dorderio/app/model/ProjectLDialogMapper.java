/*
 * Adapts Project.dismissDialogBridge to a Kotlin one-argument function taking a DialogInterface;
 * any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ProjectLDialogMapper implements Function1 {
    public ProjectLDialogMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Project.dismissDialogBridge((DialogInterface) p0);
    }

    public ProjectLDialogMapper(int i) {}
}
