/*
 * Adapts SettingsActivity.ignoreDismissAlt to a one-argument function; the argument is cast to
 * DialogInterface and the method's result is returned as is.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SettingsDialogDismissFunction implements Function1 {
    public SettingsDialogDismissFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SettingsActivity.ignoreDismissAlt((DialogInterface) obj);
    }

    public SettingsDialogDismissFunction(int i) {
    }
}
