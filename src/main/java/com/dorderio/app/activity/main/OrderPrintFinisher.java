/*
 * Holds one OrderPrintActivity and, when invoked, finishes it and returns Unit, so it can serve as
 * a Kotlin no-argument callback.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class OrderPrintFinisher implements Function0 {
    public final OrderPrintActivity activity;

    public OrderPrintFinisher(OrderPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
