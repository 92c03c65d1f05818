/*
 * Applies LicensePayment.DefaultImpls.formatPriceCode to a Map.Entry, letting the formatter be
 * passed as a Function1 over map entries.
 */
package com.dorderio.app.utilities;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class FormatPriceCodeFunction implements Function1 {
    public FormatPriceCodeFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return LicensePayment.DefaultImpls.formatPriceCode((Map.Entry) arg);
    }

    public FormatPriceCodeFunction(int i) {
    }
}
