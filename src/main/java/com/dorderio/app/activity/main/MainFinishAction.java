package com.dorderio.app.activity.main;

import kotlin.Unit;

import yb.a_2;

/**
 * Closes the captured MainActivity when invoked.
 */
public final class MainFinishAction implements a_2 {
    public final MainActivity this$0;
    
    public MainFinishAction(MainActivity $receiver) {
        this.this$0 = $receiver;
    }
    
    @Override
    public final Object invoke() {
        this.this$0.finish();
        return Unit.INSTANCE;
    }
}
