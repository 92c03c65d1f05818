/*
 * One-argument callback bound to an OrderPrintActivity; it ignores its argument, calls
 * onInfoResponseDismissed with that activity and returns Unit.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OrderPrintDismissFunction implements Function1 {
    public final OrderPrintActivity activity;

    public OrderPrintDismissFunction(OrderPrintActivity orderPrintActivity) {
        this.activity = orderPrintActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        OrderPrintActivity.onInfoResponseDismissed(this.activity);
        return Unit.INSTANCE;
    }
}
