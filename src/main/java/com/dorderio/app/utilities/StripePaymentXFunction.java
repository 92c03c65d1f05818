/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * StripePayment.DefaultImpls.ignoreDialog's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class StripePaymentXFunction implements Function1 {
    public StripePaymentXFunction() {
    }

    public StripePaymentXFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return StripePayment.DefaultImpls.ignoreDialog((DialogInterface) arg);
    }
}
