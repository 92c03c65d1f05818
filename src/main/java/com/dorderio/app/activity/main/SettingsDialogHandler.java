/*
 * Casts the argument to DialogInterface and returns SettingsActivity.handleDialog for it; an
 * argument of a different type throws ClassCastException.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SettingsDialogHandler implements Function1 {
    public SettingsDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return SettingsActivity.handleDialog((DialogInterface) any);
    }

    public SettingsDialogHandler(int i) {}
}
