/*
 * Adapts OrderPrintAddressActivity.onAutoCompleteAddress$lambda$5 to a one-argument function over
 * an AutoCompleteTextView, returning that call's result unchanged.
 */
package com.dorderio.app.activity.main;

import android.widget.AutoCompleteTextView;

import kotlin.jvm.functions.Function1;

public final class OrderPrintAddressFunction implements Function1 {
    public OrderPrintAddressFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return OrderPrintAddressActivity.onAutoCompleteAddress$lambda$5((AutoCompleteTextView) obj);
    }

    public OrderPrintAddressFunction(int i) {
    }
}
