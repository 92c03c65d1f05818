/*
 * Ends the OrderPrintActivity captured at construction: each invoke calls its finish method and
 * then returns Unit, fitting a no-argument Kotlin callback.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class OrderPrintActivityFinishAction implements Function0 {
    public final OrderPrintActivity this$0;
    
    public OrderPrintActivityFinishAction(OrderPrintActivity $receiver) {
        this.this$0 = $receiver;
    }
    
    @Override
    public final Object invoke() {
        this.this$0.finish();
        return Unit.INSTANCE;
    }
}
