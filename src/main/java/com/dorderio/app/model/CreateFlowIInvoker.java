/*
 * Wraps CreateFlow.createValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowIInvoker implements Function0 {
    public CreateFlowIInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.createValue();
    }

    public CreateFlowIInvoker(int i) {}
}
