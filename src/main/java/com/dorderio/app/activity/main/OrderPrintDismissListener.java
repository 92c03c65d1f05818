/*
 * Bound to one OrderPrintActivity, this callback discards its argument, runs
 * OrderPrintActivity.onInfoResponseDismissed for that activity and then returns Unit.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OrderPrintDismissListener implements Function1 {
    public final OrderPrintActivity activity;

    public OrderPrintDismissListener(OrderPrintActivity orderPrintActivity) {
        this.activity = orderPrintActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        OrderPrintActivity.onInfoResponseDismissed(this.activity);
        return Unit.INSTANCE;
    }
}
