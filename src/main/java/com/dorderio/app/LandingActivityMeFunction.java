/*
 * Casts its argument to DialogInterface and returns the result of
 * LandingActivity.onSpecialOfferDismissed for it; the int constructor ignores its value.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class LandingActivityMeFunction implements Function1 {
    public LandingActivityMeFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return LandingActivity.onSpecialOfferDismissed((DialogInterface) dialog);
    }

    public LandingActivityMeFunction(int i) {}
}
