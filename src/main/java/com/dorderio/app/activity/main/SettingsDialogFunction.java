/*
 * Turns SettingsActivity.onSettingsDialogAction into a one-argument function over DialogInterface,
 * handing back whatever that method returns.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SettingsDialogFunction implements Function1 {
    public SettingsDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SettingsActivity.onSettingsDialogAction((DialogInterface) obj);
    }

    public SettingsDialogFunction(int i) {
    }
}
