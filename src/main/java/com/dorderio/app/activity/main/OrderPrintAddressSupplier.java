package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * Zero-argument supplier that returns the separator regex from OrderPrintAddressActivity.
 */
public final class OrderPrintAddressSupplier implements a_2 {
    public OrderPrintAddressSupplier() {
    }

    public OrderPrintAddressSupplier(int i) {
    }
    
    @Override
    public final Object invoke() {
        return OrderPrintAddressActivity.getSeparatorRegex();
    }
}
