package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

/**
 * Adapts the update screen's dialog callback to a one-argument function; the argument must be a
 * DialogInterface.
 */
public final class PleaseUpdateDialogFunction implements Function1 {
    public PleaseUpdateDialogFunction() {
    }

    public PleaseUpdateDialogFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return PleaseUpdateActivity.onNoOpDialog((DialogInterface) obj);
    }
}
