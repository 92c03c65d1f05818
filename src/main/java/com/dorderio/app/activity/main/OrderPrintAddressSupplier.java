/*
 * Reads OrderPrintAddressActivity.getSeparatorRegex lazily: nothing is read until invoke is
 * called, and each invoke calls it again.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class OrderPrintAddressSupplier implements Function0 {
    public OrderPrintAddressSupplier() {
    }

    public OrderPrintAddressSupplier(int i) {
    }
    
    @Override
    public final Object invoke() {
        return OrderPrintAddressActivity.getSeparatorRegex();
    }
}
