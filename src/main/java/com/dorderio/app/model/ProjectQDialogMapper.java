/*
 * Adapts Project.dismissDialogBridgeAdmins to a Kotlin one-argument function taking a
 * DialogInterface; any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ProjectQDialogMapper implements Function1 {
    public ProjectQDialogMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Project.dismissDialogBridgeAdmins((DialogInterface) p0);
    }

    public ProjectQDialogMapper(int i) {}
}
