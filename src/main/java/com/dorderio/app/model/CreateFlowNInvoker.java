/*
 * Wraps CreateFlow.defaultValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowNInvoker implements Function0 {
    public CreateFlowNInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.defaultValue();
    }

    public CreateFlowNInvoker(int i) {}
}
