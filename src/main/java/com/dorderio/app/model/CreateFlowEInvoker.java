/*
 * Wraps CreateFlow.produceValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowEInvoker implements Function0 {
    public CreateFlowEInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.produceValue();
    }

    public CreateFlowEInvoker(int i) {}
}
