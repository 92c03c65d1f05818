/*
 * Wraps CreateFlow.initialValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowCInvoker implements Function0 {
    public CreateFlowCInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.initialValue();
    }

    public CreateFlowCInvoker(int i) {}
}
