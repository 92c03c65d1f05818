/*
 * Adapts a stored no-argument action into a Function0 that runs it through HelpersKt.runAction and
 * then reports true.
 */
package com.dorderio.core.util;

public final class ActionRunAndTrue implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function0 action;

    public ActionRunAndTrue(kotlin.jvm.functions.Function0 action) {
        this.action = action;
    }

    @Override
    public final Object invoke() {
        kotlin.jvm.functions.Function0 a = this.action;
        HelpersKt.runAction(a);
        // Returns boxed true whenever runAction returns normally.
        return true;
    }
}
