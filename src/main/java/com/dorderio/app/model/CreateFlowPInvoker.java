/*
 * Wraps CreateFlow.makeValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowPInvoker implements Function0 {
    public CreateFlowPInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.makeValue();
    }

    public CreateFlowPInvoker(int i) {}
}
