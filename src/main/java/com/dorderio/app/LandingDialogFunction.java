/*
 * One-argument function that casts its input to DialogInterface and returns whatever
 * LandingActivity.handleDialog returns for it; the int constructor ignores its argument.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class LandingDialogFunction implements Function1 {
    public LandingDialogFunction() {
    }

    public LandingDialogFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return LandingActivity.handleDialog((DialogInterface) obj);
    }
}
