/*
 * Casts the argument to Integer and forwards it to OrderPrintActivity.handleInteger; a null
 * argument is passed through as null.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class OrderPrintIntegerHandler implements Function1 {
    public OrderPrintIntegerHandler() {}

    @Override
    public final Object invoke(Object any) {
        return OrderPrintActivity.handleInteger((Integer) any);
    }

    public OrderPrintIntegerHandler(int i) {}
}
