/*
 * Casts its argument to DialogInterface and returns the result of
 * LandingActivity.onCompanyNotFoundDismissed for that dialog; an argument that is not a dialog
 * throws ClassCastException.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class LandingActivitySfFunction implements Function1 {
    public LandingActivitySfFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return LandingActivity.onCompanyNotFoundDismissed((DialogInterface) dialog);
    }

    public LandingActivitySfFunction(int i) {}
}
