/*
 * Two-argument Kotlin function that casts its inputs to a LicensePayment.ViewHolder and a Bitmap
 * and returns ViewHolder.showBitmapFromThumb's result for them.
 */
package com.dorderio.app.utilities;

import android.graphics.Bitmap;

public final class LicensePaymentT0Function implements kotlin.jvm.functions.Function2 {
    public LicensePaymentT0Function() {
    }

    public LicensePaymentT0Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        return LicensePayment.ViewHolder.showBitmapFromThumb((LicensePayment.ViewHolder) first, (Bitmap) second);
    }
}
