/*
 * Each invoke finishes the OrderPrintActivity captured by the constructor and then returns Unit to
 * the Kotlin caller.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class OrderPrintFinishAction implements Function0 {
    public final OrderPrintActivity this$0;
    
    public OrderPrintFinishAction(OrderPrintActivity $receiver) {
        this.this$0 = $receiver;
    }
    
    @Override
    public final Object invoke() {
        this.this$0.finish();
        return Unit.INSTANCE;
    }
}
