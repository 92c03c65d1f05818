/*
 * Adapts Project.dismissArchiveDialogBridge to a Kotlin one-argument function taking a
 * DialogInterface; any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ProjectIDialogMapper implements Function1 {
    public ProjectIDialogMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Project.dismissArchiveDialogBridge((DialogInterface) p0);
    }

    public ProjectIDialogMapper(int i) {}
}
