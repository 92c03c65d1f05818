/*
 * Wraps CreateFlow.resolveValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowMInvoker implements Function0 {
    public CreateFlowMInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.resolveValue();
    }

    public CreateFlowMInvoker(int i) {}
}
