/*
 * Wraps CreateFlow.obtainValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowUInvoker implements Function0 {
    public CreateFlowUInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.obtainValue();
    }

    public CreateFlowUInvoker(int i) {}
}
