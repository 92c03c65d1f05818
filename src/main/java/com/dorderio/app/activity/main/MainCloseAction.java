/*
 * Finishes the captured MainActivity when invoked and returns Unit. The activity reference is
 * fixed at construction and held for the action's lifetime.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class MainCloseAction implements Function0 {
    public final MainActivity this$0;
    
    public MainCloseAction(MainActivity $receiver) {
        this.this$0 = $receiver;
    }
    
    @Override
    public final Object invoke() {
        this.this$0.finish();
        return Unit.INSTANCE;
    }
}
