/*
 * Wraps a HelpersOwner as a Function0 that calls the owner's run method on each invoke and returns
 * Unit.
 */
package com.dorderio.core.util;

public final class HelpersOwnerActionA implements kotlin.jvm.functions.Function0 {
    public final com.dorderio.core.util.HelpersKt.HelpersOwner owner;

    public HelpersOwnerActionA(com.dorderio.core.util.HelpersKt.HelpersOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // A null owner throws NullPointerException here.
        owner.run();
        return kotlin.Unit.INSTANCE;
    }
}
