/*
 * Casts its argument to an AlertBuilder and forwards it to Create.setupAlert, returning its result
 * so that method works as a Kotlin Function1.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SetupAlertFunction implements Function1 {
    public SetupAlertFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return Create.setupAlert((AlertBuilder) obj);
    }

    public SetupAlertFunction(int i) {}
}
