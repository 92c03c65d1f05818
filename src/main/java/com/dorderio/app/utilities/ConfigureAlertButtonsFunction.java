/*
 * Lets SessionListener.configureAlertButtons be passed as a one-argument Kotlin function: invoke
 * casts its argument to AlertBuilder and returns whatever that call returns.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ConfigureAlertButtonsFunction implements Function1 {
    public ConfigureAlertButtonsFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return SessionListener.configureAlertButtons((AlertBuilder) arg);
    }

    public ConfigureAlertButtonsFunction(int i) {
    }
}
