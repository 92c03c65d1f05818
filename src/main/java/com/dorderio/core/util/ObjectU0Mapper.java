/*
 * Function1 that casts its argument to AlertBuilder and returns the result of
 * DialogUtils.configureDefaultButtons for that builder.
 */
package com.dorderio.core.util;

public final class ObjectU0Mapper implements kotlin.jvm.functions.Function1 {
    public ObjectU0Mapper() {}

    @Override
    public final Object invoke(Object obj) {
        // Passing anything other than an AlertBuilder or null throws ClassCastException.
        return com.dorderio.core.util.DialogUtils.configureDefaultButtons((com.dorderio.core.util.AlertBuilder) obj);
    }

    // Alternate constructor; the argument is ignored.
    public ObjectU0Mapper(int i) {}
}
