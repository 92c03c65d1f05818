/*
 * Turns a no-argument action into a one-argument callback. Invoke discards its argument, runs the
 * captured Function0 once, and returns Unit regardless of the action's result.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

public final class DialogRunActionFunction implements Function1 {
    public final Function0 $action;

    public DialogRunActionFunction(Function0 $action) {
        this.$action = $action;
    }

    @Override
    public final Object invoke(Object arg) {
        this.$action.invoke();
        return Unit.INSTANCE;
    }
}
