/*
 * Binds one AspectRatio to a one-argument callback: invoke passes the stored state to block,
 * ignores what block returns and answers Unit.INSTANCE, giving a no-argument Function0.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.ai.config.AspectRatio;

import kotlin.jvm.functions.Function0;

public final class ValueAction implements Function0 {
    public final Function1 block;
    public final AspectRatio state;

    public ValueAction(Function1 block, AspectRatio state) {
        this.block = block;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        this.block.invoke(this.state);
        return Unit.INSTANCE;
    }
}
