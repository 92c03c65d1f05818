/*
 * Two-argument Kotlin function that casts its inputs to a LicensePayment.ViewHolder and a Bitmap
 * and returns ViewHolder.showFetchedBitmapFromThumb's result for them.
 */
package com.dorderio.app.utilities;

import android.graphics.Bitmap;

public final class LicensePaymentW0Function implements kotlin.jvm.functions.Function2 {
    public LicensePaymentW0Function() {
    }

    public LicensePaymentW0Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        return LicensePayment.ViewHolder.showFetchedBitmapFromThumb((LicensePayment.ViewHolder) first, (Bitmap) second);
    }
}
