/*
 * Finishes a captured ToolbarActivity when invoked, then returns Unit. Wrapping finish in a
 * Function0 lets it be scheduled or passed as a callback, and each invoke calls finish again.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ToolbarFinishRunnable implements Function0 {
    public final ToolbarActivity $this_finishNow;

    public ToolbarFinishRunnable(ToolbarActivity $this_finishNow) {
        this.$this_finishNow = $this_finishNow;
    }

    @Override
    public final Object invoke() {
        this.$this_finishNow.finish();
        return Unit.INSTANCE;
    }
}
