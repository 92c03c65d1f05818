/*
 * Casts its single argument to DialogInterface and returns MainActivity.onDialogDismiss for it, so
 * a Kotlin one-argument callback can reach that static method.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class MainActivityDialogHandler implements Function1 {
    public MainActivityDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return MainActivity.onDialogDismiss((DialogInterface) any);
    }

    public MainActivityDialogHandler(int i) {}
}
