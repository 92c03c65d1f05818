package com.dorderio.core.util;

/**
 * Wraps an action so that invoking it runs the action through HelpersKt.runAction and then reports
 * true.
 */
public final class ActionRunAndTrue implements yb.a_2 {
    public final yb.a_2 action;

    public ActionRunAndTrue(yb.a_2 action) {
        this.action = action;
    }

    /**
     * Always returns true once runAction returns normally; if runAction throws, no value is
     * returned.
     */
    @Override
    public final Object invoke() {
        yb.a_2 a = this.action;
        HelpersKt.runAction(a);
        return true;
    }
}
