/*
 * Forwards an AlertBuilder, cast from the single Object argument, to
 * TemplatesOverview.configureNoFormatsAlertStatic and returns its result, so that static method
 * fits the Kotlin Function1 shape.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ConfigureNoFormatsAlertFunction implements Function1 {
    public ConfigureNoFormatsAlertFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return TemplatesOverview.configureNoFormatsAlertStatic((AlertBuilder) obj);
    }

    public ConfigureNoFormatsAlertFunction(int i) {}
}
