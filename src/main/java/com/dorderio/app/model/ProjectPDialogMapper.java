/*
 * Adapts Project.dismissDialogBridgeAlt to a Kotlin one-argument function taking a
 * DialogInterface; any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ProjectPDialogMapper implements Function1 {
    public ProjectPDialogMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Project.dismissDialogBridgeAlt((DialogInterface) p0);
    }

    public ProjectPDialogMapper(int i) {}
}
