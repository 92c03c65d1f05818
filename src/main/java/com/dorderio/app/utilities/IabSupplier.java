/*
 * Produces Iab.PriceFormatter.createDigitPattern through Function0, making a new call on each
 * invoke.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class IabSupplier implements Function0 {
    public IabSupplier() {
    }

    @Override
    public final Object invoke() {
        return Iab.PriceFormatter.createDigitPattern();
    }

    public IabSupplier(int i) {
    }
}
