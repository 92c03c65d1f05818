/*
 * Wraps CreateFlow.computeValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowFInvoker implements Function0 {
    public CreateFlowFInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.computeValue();
    }

    public CreateFlowFInvoker(int i) {}
}
