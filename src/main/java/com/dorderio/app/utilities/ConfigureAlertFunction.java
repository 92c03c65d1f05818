/*
 * Wraps UtilsKt.configureAlert as a Function1. Invoke casts the argument to AlertBuilder, so any
 * other type throws ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ConfigureAlertFunction implements Function1 {
    public ConfigureAlertFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.configureAlert((AlertBuilder) arg);
    }

    public ConfigureAlertFunction(int i) {
    }
}
